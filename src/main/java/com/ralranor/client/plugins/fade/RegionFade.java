package com.ralranor.client.plugins.fade;

import com.ralranor.graphics.RSImageProducer;
import com.ralranor.graphics.gpu.GpuScene;

import java.util.Arrays;

/**
 * Hides region loads behind a smooth fade instead of flashing the load screen.
 *
 * <ul>
 *   <li><b>Loading</b> ({@link #duringLoad(RSImageProducer)}): the last rendered frame is kept,
 *       dimmed towards black, and written into the screen in place of the load screen. The
 *       loading box (see {@link RegionFadePlugin.RegionFadeConfig#getLoadingBox()}) may appear
 *       over it.
 *   <li><b>Fade-in</b> ({@link #sceneFactor()}): the freshly drawn world is blended up from dark
 *       to fully lit, taking longer the longer the load took.
 * </ul>
 */
public final class RegionFade {
    /** Master switch, flipped by the plugin's lifecycle. */
    public static volatile boolean enabled = false;

    /** Fade duration multiplier from the config (<1 = faster, >1 = slower). */
    public static volatile float speed = 1f;

    /** Loading-box timing from the config: 0=never, 1=after a second, 2=always. */
    public static volatile int loadingBox = 1;

    /** How long the frozen frame takes to dim to black. */
    private static final long DIM_NANOS = 200_000_000L;

    /** "After a second" mode: how long a load runs before the loading box is shown. */
    private static final long BOX_AFTER_NANOS = 1_000_000_000L;

    // --- loading-period state ----------------------------------------------

    private static boolean loading;
    private static long loadStart;

    /** The frozen screenshot shown during the load, brightness-scaled. */
    private static int[] frozen;

    private static int frozenWidth;
    private static int frozenHeight;

    // --- fade-in state -----------------------------------------------------

    private static long lastSceneNanos;

    /** How recent the last scene must be for a capture to still show the world. */
    private static final long RECENT_NANOS = 300_000_000L;

    private static long fadeStart;
    private static long fadeNanos;
    private static float fadeFrom;
    private static float factor = 1f;

    private RegionFade() {}

    /**
     * Replaces the load screen with the captured, dimmed frame. Returns true when the loading box
     * should be shown this frame.
     */
    public static boolean duringLoad(RSImageProducer screen) {
        // When disabled, it reports that the normal loading box should show and clears the load
        // state, so the next load starts fresh.
        if (!enabled || screen == null) {
            loading = false;
            return true;
        }

        long now = System.nanoTime();
        // State is set up only on the first frame of a load, so the frame is captured once and the
        // dimming runs from that moment.
        if (!loading) {
            loading = true;
            loadStart = now;
            // Capture only while the last scene is recent; otherwise there is no world frame to
            // freeze and the view goes black.
            if (now - lastSceneNanos < RECENT_NANOS) {
                capture(screen);
            } else {
                frozen = null;
            }
        }

        float bright = brightnessWhileLoading(now);
        int[] dst = screen.myPixels;
        // A resize during the load makes the frozen frame the wrong size, so the screen is cleared
        // to black rather than indexed past its end.
        if (frozen != null && frozenWidth == screen.width && frozenHeight == screen.height) {
            // The 0..1 brightness becomes an 8.8 fixed-point scale, so 256 leaves a pixel
            // unchanged.
            int scale = (int) (bright * 256f);
            for (int i = 0; i < dst.length; i++) {
                dst[i] = scale(frozen[i], scale);
            }
        } else {
            Arrays.fill(dst, 0);
        }

        long elapsed = now - loadStart;
        return loadingBox == 2 || (loadingBox == 1 && elapsed > BOX_AFTER_NANOS);
    }

    /**
     * Called once per frame after the world has been drawn: returns the brightness factor (0..1)
     * to apply to this frame's scene and advances the fade-in.
     */
    public static float sceneFactor() {
        if (!enabled) {
            loading = false;
            factor = 1f;
            return factor;
        }
        long now = System.nanoTime();
        lastSceneNanos = now;
        // The loading flag is cleared by the first scene after a load, and that scene starts the
        // fade-in.
        if (loading) {
            // First new world frame after a load: start the fade-in from black.
            loading = false;
            frozen = null;
            long loadNanos = now - loadStart;
            fadeFrom = 0f;
            // Longer load -> slower return, capped so it stays snappy; scaled by the speed option.
            long ms = Math.max(250L, Math.min(900L, 200L + loadNanos / 2_000_000L));
            fadeNanos = (long) (ms * 1_000_000L * speed);
            fadeStart = now;
        }
        // A fadeNanos of 0 means no fade is running, and it is also the result when speed is 0.
        if (fadeNanos > 0) {
            float t = (float) (now - fadeStart) / fadeNanos;
            if (t >= 1f) {
                fadeNanos = 0;
                factor = 1f;
            } else {
                float eased = t * t * (3f - 2f * t); // smoothstep
                factor = fadeFrom + (1f - fadeFrom) * eased;
            }
        } else {
            factor = 1f;
        }
        return factor;
    }

    /** Current frame brightness, or 1 when disabled. */
    public static float currentFactor() {
        return enabled ? factor : 1f;
    }

    /** Multiplies every pixel of {@code pixels[0..length)} by {@code brightness}. */
    public static void dim(int[] pixels, int length, float brightness) {
        // Values near 1 are skipped because the fixed-point scale would still change the pixels
        // for no visible gain.
        if (brightness >= 0.999f) {
            return;
        }
        int scale = (int) (brightness * 256f);
        for (int i = 0; i < length; i++) {
            pixels[i] = scale(pixels[i], scale);
        }
    }

    private static float brightnessWhileLoading(long now) {
        // Quadratic ease: full brightness -> dark over 0.2s, slow at first and faster towards the end.
        float t = Math.min(1f, (now - loadStart) / (float) DIM_NANOS);
        return 1f - t * t;
    }

    private static void capture(RSImageProducer screen) {
        int[] shot = GpuScene.screenshot(screen.width, screen.height);
        // Without a screenshot, fall back to the frame still sitting in the buffer.
        frozen = shot != null ? shot : screen.myPixels.clone();
        frozenWidth = screen.width;
        frozenHeight = screen.height;
        // The screenshot may carry alpha, and scale() also drops bits above the color channels.
        for (int i = 0; i < frozen.length; i++) {
            // Clear the alpha byte.
            frozen[i] &= 0x00FFFFFF;
        }
    }

    private static int scale(int rgb, int scale) {
        // Red and blue are scaled together in one multiply, and the masks throw away the carry
        // into the next channel. A scale of at most 256 keeps each product within its mask.
        return ((rgb & 0xFF00FF) * scale >> 8) & 0xFF00FF | ((rgb & 0xFF00) * scale >> 8) & 0xFF00;
    }
}
