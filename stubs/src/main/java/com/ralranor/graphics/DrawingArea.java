package com.ralranor.graphics;

/**
 * Stand-in for the game engine's 2D pixel target (not part of this project): the pixels being drawn
 * into, their clip rectangle and the plain box primitives.
 */
public class DrawingArea {

    public static int[] pixels;
    public static int width;
    public static int height;
    /** The view depth of each scene pixel, 0 where the scene drew nothing; fog reads it. */
    public static float[] depthBuffer;
    /** True while the GPU owns the frame's scene. */
    public static boolean sceneLayer;

    /** The clip rectangle; right and bottom are exclusive. */
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;

    /** Points drawing at these pixels and clips to all of them. */
    public static void initDrawingArea(int height, int width, int[] pixels) {
        DrawingArea.pixels = pixels;
        DrawingArea.width = width;
        DrawingArea.height = height;
        if (depthBuffer == null || depthBuffer.length < width * height) {
            depthBuffer = new float[width * height];
        }
        setDrawingArea(height, 0, width, 0);
    }

    public static void setDrawingArea(int bottom, int left, int right, int top) {
        clipLeft = Math.max(0, left);
        clipTop = Math.max(0, top);
        clipRight = Math.min(width, right);
        clipBottom = Math.min(height, bottom);
    }

    /** An opaque filled box. */
    public static void drawPixels(int height, int y, int x, int rgb, int width) {
        fill(x, y, width, height, rgb, 256);
    }

    /** A box blended over the pixels at {@code alpha} of 256. */
    public static void drawTransparentBox(int x, int y, int width, int height, int rgb, int alpha) {
        fill(x, y, width, height, rgb, alpha);
    }

    /** The same translucent box, in the argument order of its other callers. */
    public static void fillRectangle(int rgb, int y, int width, int height, int alpha, int x) {
        fill(x, y, width, height, rgb, alpha);
    }

    /** A translucent one-pixel outline. */
    public static void drawRectangle(int y, int height, int alpha, int rgb, int width, int x) {
        fill(x, y, width, 1, rgb, alpha);
        fill(x, y + height - 1, width, 1, rgb, alpha);
        fill(x, y + 1, 1, height - 2, rgb, alpha);
        fill(x + width - 1, y + 1, 1, height - 2, rgb, alpha);
    }

    private static void fill(int x, int y, int w, int h, int rgb, int alpha) {
        int x0 = Math.max(x, clipLeft), x1 = Math.min(x + w, clipRight);
        int y0 = Math.max(y, clipTop), y1 = Math.min(y + h, clipBottom);
        for (int py = y0; py < y1; py++) {
            for (int px = x0; px < x1; px++) {
                int i = px + py * width;
                pixels[i] = alpha >= 256 ? rgb : blend(pixels[i], rgb, alpha);
            }
        }
    }

    /** {@code rgb} over {@code dst} at {@code alpha} of 256. */
    public static int blend(int dst, int rgb, int alpha) {
        int keep = 256 - alpha;
        return ((rgb & 0xFF00FF) * alpha + (dst & 0xFF00FF) * keep >> 8) & 0xFF00FF
                | ((rgb & 0xFF00) * alpha + (dst & 0xFF00) * keep >> 8) & 0xFF00;
    }
}
