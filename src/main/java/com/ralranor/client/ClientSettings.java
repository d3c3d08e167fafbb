package com.ralranor.client;

import com.ralranor.client.plugins.viewdistance.ExtendedViewDistance;

/**
 * The player's own display settings: view distance and the legacy fog.
 */
public final class ClientSettings {

    /** The view distance the player chose, in tiles (25 to 50). */
    public static int viewDistance = 25;

    /** Legacy fog: 1 when on; its colour (0xRRGGBB) and start depth. */
    public static int showFog;
    public static int fogColor;
    public static int fogStartValue = Configuration.FOG_BEGIN_DEPTH;

    private ClientSettings() {
    }

    /** The distance drawn in tiles: the own view distance, or the extended one while it is further. */
    public static int drawDistance() {
        // Math.max lets the extended distance only raise what is drawn, never bring it below the
        // player's own view distance.
        return Math.max(viewDistance, ExtendedViewDistance.tiles);
    }

    public static boolean legacyFog() {
        return showFog == 1;
    }

    /** The legacy fog depths are set for 25 tiles; they stretch with the distance drawn. */
    public static float legacyFogScale() {
        // At a draw distance of 50 tiles the scale is 50 / 25 = 2.0, doubling the fog depths; at
        // 25 it is 1.0.
        return drawDistance() / 25f;
    }
}
