package com.ralranor.util;

/** Small numeric helpers. */
public final class MathUtils {

    private MathUtils() {
    }

    /** Maps value linearly from [inMin, inMax] onto [outMin, outMax], without clamping. */
    public static float map(float value, float inMin, float inMax, float outMin, float outMax) {
        // If inMin equals inMax, the float division gives infinity or NaN rather than throwing.
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }
}
