package com.ralranor.util;

/** Colour helpers for packed 0xRRGGBB values. */
public final class ColorUtils {

    /** The step used when no factor is given, as for striped list rows. */
    private static final double DEFAULT_FACTOR = 1.1;

    private ColorUtils() {
    }

    public static int lightenColor(int rgb) {
        // Each call lightens by 1.1 only once. Calling it twice compounds to about 1.21.
        return lightenColor(rgb, DEFAULT_FACTOR);
    }

    /** Scales each channel by factor, capped at 255; e.g. 0x3C382E by 1.1 gives 0x423D32. */
    public static int lightenColor(int rgb, double factor) {
        // The cast truncates each scaled channel. Only the low 24 bits are rebuilt, so any alpha
        // byte in rgb is dropped.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((rgb & 0xFF) * factor));
        return (r << 16) | (g << 8) | b;
    }
}
