package com.ralranor.world;

/**
 * Stand-in for the game engine's flat ground tile (not part of this project): a texture (-1 none)
 * and a colour at each corner (HSL, or a light level on a textured tile; 12345678 hides a half).
 */
public final class PlainTile {

    public int texture = -1;
    public boolean flipped;
    public int colourNE;
    public int colourNW;
    public int colourSE;
    public int colourSW;
}
