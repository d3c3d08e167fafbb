package com.ralranor.client.plugins.entityhighlighter;

import com.ralranor.graphics.DrawingArea;

/**
 * Transparent 2D rendering straight into {@link DrawingArea}: thick lines, polygon outlines and
 * filled convex polygons.
 *
 * <p>Everything draws into the shared pixel buffer and blends by the given alpha, and every
 * routine clips to {@link DrawingArea}'s clip rectangle, so off-screen coordinates cost a few
 * clip-interval operations instead of a walk across the plane.
 */
final class Overlay {
    private Overlay() {}

    /** Outlines a polygon. {@code width} is 1..3. */
    static void polygon(int[] px, int[] py, int n, int rgb, int alpha, int width) {
        // Each vertex joins the next and the last wraps back to vertex 0, so n vertices give n
        // edges; n of 0 draws nothing and n of 1 draws one point.
        for (int i = 0; i < n; i++) {
            int j = i + 1 == n ? 0 : i + 1;
            thickLine(px[i], py[i], px[j], py[j], rgb, alpha, width);
        }
    }

    /** A line {@code width} pixels thick, built from parallel offset 1-px lines. */
    static void thickLine(int x0, int y0, int x1, int y1, int rgb, int alpha, int width) {
        line(x0, y0, x1, y1, rgb, alpha);
        // Width 2 adds copies shifted one pixel right and one down; width 3 also adds copies
        // shifted left and up, so any width above 3 still draws as 3.
        if (width >= 2) {
            line(x0 + 1, y0, x1 + 1, y1, rgb, alpha);
            line(x0, y0 + 1, x1, y1 + 1, rgb, alpha);
        }
        if (width >= 3) {
            line(x0 - 1, y0, x1 - 1, y1, rgb, alpha);
            line(x0, y0 - 1, x1, y1 - 1, rgb, alpha);
        }
    }

    /** A 1-px line, clipped to the clip rectangle and then plotted with Bresenham. */
    static void line(int x0, int y0, int x1, int y1, int rgb, int alpha) {
        // Clip to the viewport (Liang-Barsky) so off-screen endpoints cannot stall the plot.
        int minX = DrawingArea.clipLeft;
        int minY = DrawingArea.clipTop;
        int maxX = DrawingArea.clipRight - 1;
        int maxY = DrawingArea.clipBottom - 1;
        // A clip rectangle with no area would otherwise let the bounds checks below pass values
        // that no pixel can meet.
        if (maxX < minX || maxY < minY) {
            return; // an empty bounds rect clips to nothing
        }

        double dx = x1 - x0;
        double dy = y1 - y0;
        // The clip calls narrow these shared fields in place, so they must be reset to the whole
        // segment before every line, and this makes line not reentrant.
        clipStart = 0;
        clipEnd = 1;
        if (!clip(-dx, x0 - minX)
                || !clip(dx, maxX - x0)
                || !clip(-dy, y0 - minY)
                || !clip(dy, maxY - y0)) {
            return;
        }
        double t0 = clipStart;
        double t1 = clipEnd;

        // Rounding the clipped ends can land a half pixel outside the rectangle, which is why
        // bresenham checks bounds again for each pixel.
        int xa = (int) Math.round(x0 + t0 * dx);
        int ya = (int) Math.round(y0 + t0 * dy);
        int xb = (int) Math.round(x0 + t1 * dx);
        int yb = (int) Math.round(y0 + t1 * dy);

        bresenham(xa, ya, xb, yb, rgb, alpha, minX, minY, maxX, maxY);
    }

    /** Scratch for {@link #line}: 0/1 (unclipped) while clipping, the entry/exit fractions after. */
    private static double clipStart, clipEnd;

    /** Liang-Barsky: narrows [clipStart, clipEnd] by one plane. */
    private static boolean clip(double p, double q) {
        // A segment parallel to this edge is either wholly inside (q >= 0) or wholly outside, and
        // no fraction can be computed.
        if (p == 0) {
            return q >= 0;
        }
        double t = q / p;
        if (p < 0) {
            // Entering after the current exit means the visible interval is empty, for example
            // clipStart 0.2 and clipEnd 0.6 with t 0.7.
            if (t > clipEnd) {
                return false;
            }
            clipStart = Math.max(clipStart, t);
        } else {
            if (t < clipStart) {
                return false;
            }
            clipEnd = Math.min(clipEnd, t);
        }
        return true;
    }

    /** Plots the line pixel by pixel, blending each pixel inside the given bounds. */
    private static void bresenham(
            int x0,
            int y0,
            int x1,
            int y1,
            int rgb,
            int alpha,
            int minX,
            int minY,
            int maxX,
            int maxY) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int[] pixels = DrawingArea.pixels;
        int width = DrawingArea.width;
        while (true) {
            if (x0 >= minX && x0 <= maxX && y0 >= minY && y0 <= maxY) {
                blend(pixels, x0 + y0 * width, rgb, alpha);
            }
            if (x0 == x1 && y0 == y1) {
                return;
            }
            // Doubling the error keeps the step test in integers; both ifs may fire on one pass,
            // which gives a diagonal step.
            int doubleErr = err << 1;
            if (doubleErr > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (doubleErr < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /** Scanline-fills a convex polygon clipped to the viewport. */
    static void fillConvex(int[] px, int[] py, int n, int rgb, int alpha) {
        if (n < 3 || alpha <= 0) {
            return;
        }
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, py[i]);
            bottom = Math.max(bottom, py[i]);
        }
        // Limiting the scan rows to the clip rectangle keeps a polygon far off screen from looping
        // over rows that cannot be seen.
        top = Math.max(top, DrawingArea.clipTop);
        bottom = Math.min(bottom, DrawingArea.clipBottom - 1);

        int[] pixels = DrawingArea.pixels;
        int width = DrawingArea.width;
        for (int y = top; y <= bottom; y++) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                int j = i + 1 == n ? 0 : i + 1;
                int y0 = py[i];
                int y1 = py[j];
                if ((y < y0 && y < y1) || (y > y0 && y > y1)) {
                    continue; // this edge doesn't cross the scanline
                }
                if (y0 == y1) { // horizontal edge lying on the scanline
                    left = Math.min(left, Math.min(px[i], px[j]));
                    right = Math.max(right, Math.max(px[i], px[j]));
                } else {
                    // The long product avoids int overflow for large coordinates. Truncating
                    // toward zero can shift an edge by one pixel.
                    int x = px[i] + (int) ((long) (y - y0) * (px[j] - px[i]) / (y1 - y0));
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            // A row that no edge reached keeps MAX/MIN and is skipped.
            if (left > right) {
                continue;
            }
            left = Math.max(left, DrawingArea.clipLeft);
            right = Math.min(right, DrawingArea.clipRight - 1);
            int row = y * width;
            for (int x = left; x <= right; x++) {
                blend(pixels, row + x, rgb, alpha);
            }
        }
    }

    private static void blend(int[] pixels, int index, int rgb, int alpha) {
        if (alpha >= 255) {
            pixels[index] = rgb;
            return;
        }
        int base = pixels[index];
        // The weights sum to 256 so the shift by 8 divides them out; for example alpha 128 gives
        // 128/256 of each channel. Alpha 255 and above writes the color directly, and the alpha
        // byte of the result is always 0.
        int inv = 256 - alpha;
        int r = ((((rgb >> 16) & 0xFF) * alpha + ((base >> 16) & 0xFF) * inv) >> 8);
        int g = ((((rgb >> 8) & 0xFF) * alpha + ((base >> 8) & 0xFF) * inv) >> 8);
        int b = (((rgb & 0xFF) * alpha + (base & 0xFF) * inv) >> 8);
        pixels[index] = (r << 16) | (g << 8) | b;
    }
}
