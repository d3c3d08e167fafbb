package com.ralranor.world;

/**
 * Stand-in for the game engine's scene object (not part of this project). Positions are fine units.
 */
public final class InteractableObject {

    /** The packed scene tag and the object's id. */
    public int uid;
    public int interactiveObjUID;
    /** The object's type and rotation (bits 6-7). */
    public int config;
    public int worldX;
    public int worldY;
    public int worldZ;
    /** A {@code Model} or an {@link ObjectOnTile}. */
    public Object node;
}
