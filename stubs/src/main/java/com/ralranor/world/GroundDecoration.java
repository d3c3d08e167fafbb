package com.ralranor.world;

/**
 * Stand-in for the game engine's ground decoration (not part of this project). Positions are fine units.
 */
public final class GroundDecoration {

    public int groundDecorUID;
    public int xPos;
    public int yPos;
    public int zPos;
    /** A {@code Model} or an {@link ObjectOnTile}. */
    public Object node;
}
