package com.ralranor.world;

/**
 * Stand-in for the game engine's scene tile (not part of this project): its ground and the objects
 * standing on it.
 */
public final class Tile {

    public final int plane;
    public final int tileX;
    public final int tileY;
    /** The level the tile counts as for drawing (a bridge tile counts one lower). */
    public int logicHeight;
    public Tile tileBelowThisTile;
    public PlainTile plainTile;
    public ShapedTile shapedTile;
    public final InteractableObject[] interactableObjects = new InteractableObject[5];
    public int entityCount;
    public WallObject wallObject;
    public WallDecoration wallDecoration;
    public GroundDecoration groundDecoration;

    public Tile(int plane, int tileX, int tileY) {
        this.plane = logicHeight = plane;
        this.tileX = tileX;
        this.tileY = tileY;
    }
}
