package com.ralranor.world;

/**
 * Stand-in for the game engine's wall decoration (not part of this project). Positions are fine units.
 */
public final class WallDecoration {

    public int wallDecorUID;
    public int xPos;
    public int yPos;
    public int zPos;
    /** A 0..2047 angle. */
    public int rotation;
    /** A {@code Model} or an {@link ObjectOnTile}. */
    public Object node;
}
