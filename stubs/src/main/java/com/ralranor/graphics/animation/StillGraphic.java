package com.ralranor.graphics.animation;

/**
 * Stand-in for the game engine's graphic played on the ground (not part of this project): where it
 * is and which graphic it shows.
 */
public class StillGraphic {

    /** Scene position in fine units (128 per tile) and the height it is drawn at. */
    public int xTile;
    public int yTile;
    public int drawHeight;
    public SpotAnim gfx;

    public SpotAnim getGfx() {
        return gfx;
    }
}
