package com.ralranor.graphics;

import com.ralranor.client.plugins.hd.HdSettings;

/**
 * Stand-in for the game engine's 3D rasterizer state (not part of this project): the view centre,
 * the line offsets, the trig tables, the HSL palette and the software fog.
 */
public class Rasterizer {

    /** Sine and cosine of a 0..2047 angle, times 65536. */
    public static final int[] anIntArray1470 = new int[2048];
    public static final int[] anIntArray1471 = new int[2048];

    /** 16-bit HSL (6 bits hue, 3 saturation, 7 lightness) to RGB; one table under both names. */
    public static final int[] hslToRgb = new int[65536];
    public static final int[] anIntArray1482 = hslToRgb;

    /** The brightness the palette was last built with (lower is brighter). */
    public static double lastBrightness = 0.8;

    /** The view centre. */
    public static int textureInt1;
    public static int textureInt2;
    /** The pixel offset of each line of the drawing area. */
    public static int[] anIntArray1472;
    /** True while drawing the game scene, whose faces write the depth buffer; false for icons. */
    public static boolean aBoolean1464 = true;
    /** When true the software rasterizer draws nothing (the GPU draws the scene). */
    public static boolean skipDraw;

    static {
        for (int i = 0; i < 2048; i++) {
            anIntArray1470[i] = (int) (65536.0 * Math.sin(i * Math.PI / 1024));
            anIntArray1471[i] = (int) (65536.0 * Math.cos(i * Math.PI / 1024));
        }
        calculatePalette(lastBrightness);
    }

    /** Centres the view on the drawing area and sets the line offsets to its width. */
    public static void setDefaultBounds() {
        textureInt1 = DrawingArea.width / 2;
        textureInt2 = DrawingArea.height / 2;
        anIntArray1472 = new int[DrawingArea.height];
        for (int y = 0; y < DrawingArea.height; y++) {
            anIntArray1472[y] = y * DrawingArea.width;
        }
    }

    /** Rebuilds the palette: each channel raised to {@code brightness}, then the HD colour adjust. */
    public static void calculatePalette(double brightness) {
        lastBrightness = brightness;
        for (int hsl = 0; hsl < 65536; hsl++) {
            double h = (hsl >> 10) / 64.0 + 1 / 128.0;
            double s = (hsl >> 7 & 7) / 8.0 + 1 / 16.0;
            double l = (hsl & 127) / 128.0;
            double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
            double p = 2 * l - q;
            int r = channel(p, q, h + 1 / 3.0, brightness);
            int g = channel(p, q, h, brightness);
            int b = channel(p, q, h - 1 / 3.0, brightness);
            hslToRgb[hsl] = HdSettings.adjust(r << 16 | g << 8 | b);
        }
    }

    private static int channel(double p, double q, double t, double brightness) {
        t = t < 0 ? t + 1 : t > 1 ? t - 1 : t;
        double c = t < 1 / 6.0 ? p + (q - p) * 6 * t : t < 0.5 ? q : t < 2 / 3.0 ? p + (q - p) * (2 / 3.0 - t) * 6 : p;
        return Math.min(255, (int) (Math.pow(c, brightness) * 256));
    }

    /** Blends each scene pixel toward {@code rgb} as its depth goes from {@code begin} to {@code end}. */
    public static void drawSmoothFog(int rgb, float begin, float end) {
        float[] depth = DrawingArea.depthBuffer;
        for (int y = DrawingArea.clipTop; y < DrawingArea.clipBottom; y++) {
            for (int x = DrawingArea.clipLeft; x < DrawingArea.clipRight; x++) {
                int i = x + y * DrawingArea.width;
                if (depth[i] > begin) {
                    float t = Math.min(1f, (depth[i] - begin) / (end - begin));
                    DrawingArea.pixels[i] = DrawingArea.blend(DrawingArea.pixels[i], rgb, (int) (t * t * (3 - 2 * t) * 256));
                }
            }
        }
    }
}
