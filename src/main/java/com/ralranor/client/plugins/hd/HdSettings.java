package com.ralranor.client.plugins.hd;

import com.ralranor.client.Client;
import com.ralranor.entity.Player;
import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.entity.definitions.ObjectDef;
import com.ralranor.graphics.Rasterizer;

/**
 * The graphics switches. Changes are requested from any thread and put into effect
 * by {@link #applyPending()}.
 *
 * <p>{@link State#PLAIN} is the untouched look: every switch off, the colours and the
 * fog at their defaults.</p>
 */
public final class HdSettings {

    /** The light direction entities are shaded from while the sun is shared. */
    public static final int SUN_X = -50;
    /**
     * Together with SUN_X and SUN_Z this replaces the overhead (0, -1, 0) light in entityLight;
     * changing it needs the model caches cleared, as applyPending does when the sun switch flips.
     */
    public static final int SUN_Y = -10;
    public static final int SUN_Z = -50;

    public static boolean smoothColours;
    public static boolean softEdges;
    public static boolean cornerShading;

    /** Whether the sun is the one shading the whole scene, models included. */
    public static boolean sharedSun;

    public static int saturation = 100;
    public static int contrast = 100;

    /** Whether fog is drawn, and where it starts as a percentage of the fog end. */
    public static boolean fog;
    public static int fogStart = 60;

    /** The fog colour, packed 0xRRGGBB. */
    public static int fogColour = 0xA9BFD4;

    /* lighting */

    public static boolean gpu;
    /**
     * Volatile and written last by setLighting, so a reader that sees it on also sees the values
     * written before it.
     */
    public static volatile boolean lighting;
    public static volatile String timeOfDay = "Day";
    public static volatile int sunStrength = 50;
    public static volatile boolean pointLights = true;
    public static volatile int lightBrightness = 100;
    public static volatile boolean spellGlow = true;
    public static volatile boolean modelLighting = true;

    /* effects */

    public static volatile boolean materials = true;
    public static volatile int bloom = 60;
    public static volatile String antiAliasing = "2x";
    public static volatile String shadows = "High";
    public static volatile int shadowStrength = 60;
    public static volatile int shadowDistance = 24;
    public static volatile boolean water = true;

    /**
     * Each field is volatile on its own, so a reader on another thread may see a mix of old and
     * new values between these writes.
     */
    static void setEffects(String shadows, int strength, int distance, boolean water) {
        HdSettings.shadows = shadows;
        HdSettings.shadowStrength = strength;
        HdSettings.shadowDistance = distance;
        HdSettings.water = water;
    }

    /**
     * The lighting flag is written after the values it governs, so anything that reads it before
     * the rest sees a complete set.
     */
    static void setLighting(boolean on, String timeOfDay, int sunStrength, boolean pointLights,
            int lightBrightness, boolean spellGlow) {
        HdSettings.timeOfDay = timeOfDay;
        HdSettings.sunStrength = sunStrength;
        HdSettings.pointLights = pointLights;
        HdSettings.lightBrightness = lightBrightness;
        HdSettings.spellGlow = spellGlow;

        /* last, so nothing reads a half-written set of values */
        lighting = on;
    }

    /** World Y from which the scene counts as underground. */
    private static final int UNDERGROUND_Y = 6400;

    /** Pitch black */
    private static final int UNDERGROUND_FOG = 0x000000;

    /** Where the fog finishes as a share of the view distance */
    private static final float FOG_END_SHARE = 0.9f;

    /**
     * One set of switch values, waiting to be applied by {@link #applyPending()}.
     */
    static final class State {

        /** The untouched look */
        static final State PLAIN = new State(false, false, false, false,
                100, 100, false, 60, 0xA9BFD4, false);

        final boolean smooth;
        final boolean edges;
        final boolean shading;
        final boolean sun;
        final boolean fog;
        final boolean gpu;
        final int saturation;
        final int contrast;
        final int fogStart;
        final int fogColour;

        /**
         * The argument order differs from the field order and from PLAIN's layout: saturation and
         * contrast come before fog, and gpu is last.
         */
        State(boolean smooth, boolean edges, boolean shading, boolean sun, int saturation,
                int contrast, boolean fog, int fogStart, int fogColour, boolean gpu) {
            this.gpu = gpu;
            this.smooth = smooth;
            this.edges = edges;
            this.shading = shading;
            this.sun = sun;
            this.saturation = saturation;
            this.contrast = contrast;
            this.fog = fog;
            this.fogStart = fogStart;
            this.fogColour = fogColour;
        }
    }

    private HdSettings() {
    }

    /** Queues a set of switch values; the latest request wins */
    static void request(State state) {
        // Replaces any request not yet applied, so only the newest state is ever put into effect.
        pending = state;
    }

    /** Queues a view distance in scene tiles; the latest request wins */
    static void requestViewDistance(int tiles) {
        // Zero means nothing is queued, so a view distance of zero can never be requested.
        pendingViewDistance = tiles;
    }

    private static volatile State pending;
    private static volatile int pendingViewDistance;

    /**
     * Puts the queued view distance and switch values into effect: the colour palette,
     * the model caches and the region are rebuilt where a change needs it.
     */
    public static void applyPending() {
        // Read once into a local so a request arriving between the test and the reset is not lost
        // to a second read.
        int viewDistance = pendingViewDistance;
        if (viewDistance != 0) {
            pendingViewDistance = 0;

            if (Client.instance != null)
                Client.instance.setViewDistance(viewDistance);
        }

        // Read once and cleared before applying, so a request made while this runs stays queued
        // for the next call.
        State next = pending;
        if (next == null)
            return;
        pending = null;

        /* what needs rebuilding, read before the values change */
        boolean shapes = next.smooth != smoothColours
                || next.edges != softEdges
                || next.shading != cornerShading
                || next.sun != sharedSun;
        // Kept apart from shapes because only a change of sun invalidates the lit model caches.
        boolean sun = next.sun != sharedSun;
        boolean tone = next.saturation != saturation || next.contrast != contrast;

        smoothColours = next.smooth;
        softEdges = next.edges;
        cornerShading = next.shading;
        sharedSun = next.sun;
        saturation = next.saturation;
        contrast = next.contrast;
        fog = next.fog;
        // Clamped to 0..95 so the fog always begins before it ends; 120 becomes 95 and -5 becomes
        // 0.
        fogStart = Math.max(0, Math.min(95, next.fogStart));
        // Drops any alpha or stray high bits, keeping the value 0xRRGGBB.
        fogColour = next.fogColour & 0xFFFFFF;
        gpu = next.gpu;

        // Only rebuilt when saturation or contrast moved, since the palette is the costly part.
        if (tone)
            Rasterizer.calculatePalette(Rasterizer.lastBrightness);

        /* cached models were lit under the old sun */
        if (sun) {
            ObjectDef.completedModelCache.clear();
            NPCDef.modelCache.clear();
            Player.modelCache.clear();
        }

        // Shape changes need the region rebuilt; without a client there is nothing to rebuild.
        if (shapes && Client.instance != null) {
            Client.instance.rebuildRegion();
        }
    }

    /**
     * Draws the fog for the given world Y and view distance.
     */
    public static void drawFog(int worldY, int viewDistanceTiles) {
        Rasterizer.drawSmoothFog(fogColourAt(worldY), fogBegin(viewDistanceTiles),
                fogEnd(viewDistanceTiles));
    }

    /** Where the fog finishes, in world units, at a view distance of {@code viewDistanceTiles} */
    public static float fogEnd(int viewDistanceTiles) {
        // Tiles are 128 world units wide, so 20 tiles gives 20 * 128 * 0.9 = 2304 units.
        return viewDistanceTiles * 128 * FOG_END_SHARE;
    }

    /** Where the fog starts: {@link #fogStart} percent of the fog end */
    public static float fogBegin(int viewDistanceTiles) {
        // At the default of 60 percent and 20 tiles the fog starts at 2304 * 0.6 = 1382.4 units.
        return fogEnd(viewDistanceTiles) * fogStart / 100f;
    }

    /**
     * The fog colour for a world Y: black from {@link #UNDERGROUND_Y} on, the
     * configured colour above it.
     */
    public static int fogColourAt(int worldY) {
        // Larger Y counts as underground here, so from 6400 upward the fog is black whatever the
        // configured colour.
        return worldY >= UNDERGROUND_Y ? UNDERGROUND_FOG : fogColour;
    }

    /**
     * Applies the configured saturation and contrast to a 0xRRGGBB colour.
     */
    public static int adjust(int rgb) {
        // At 100/100 the colour is returned untouched, so the default look costs nothing.
        if (saturation == 100 && contrast == 100)
            return rgb;

        double r = (rgb >> 16) & 0xFF;
        double g = (rgb >> 8) & 0xFF;
        double b = rgb & 0xFF;

        /* grey is taken from the Rec. 601 luma weights */
        if (saturation != 100) {
            double grey = 0.299 * r + 0.587 * g + 0.114 * b;
            double amount = saturation / 100.0;
            // Amount 0 gives pure grey, 1 the original, above 1 pushes channels further from grey;
            // the clamp later catches overshoot.
            r = grey + (r - grey) * amount;
            g = grey + (g - grey) * amount;
            b = grey + (b - grey) * amount;
        }

        if (contrast != 100) {
            double factor = contrast / 100.0;
            // Scales around mid-grey 128: at contrast 150 a channel of 200 becomes 236.
            r = (r - 128.0) * factor + 128.0;
            g = (g - 128.0) * factor + 128.0;
            b = (b - 128.0) * factor + 128.0;
        }

        return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    /**
     * The {x, y, z} a lit entity is shaded from. While the sun is shared, the default
     * overhead light (0, -1, 0) is replaced by the shared sun direction.
     */
    public static int[] entityLight(int x, int y, int z) {
        // Any light other than exactly (0, -1, 0), or with the sun not shared, is passed through
        // unchanged.
        if (!sharedSun || y != -1 || x != 0 || z != 0)
            return new int[]{x, y, z};

        return new int[]{SUN_X, SUN_Y, SUN_Z};
    }

    private static int clamp(double value) {
        // Truncates toward zero, so 254.9 becomes 254.
        return value <= 0 ? 0 : value >= 255 ? 255 : (int) value;
    }
}
