package com.ralranor.world;

/**
 * Stand-in for the game engine's shaped ground tile (not part of this project): vertices in fine
 * units and triangles with a colour at each corner and an optional texture.
 */
public final class ShapedTile {

    public int[] vertexX;
    public int[] vertexHeight;
    public int[] vertexY;
    public int[] triangleVertexA;
    public int[] triangleVertexB;
    public int[] triangleVertexC;
    public int[] triangleColourA;
    public int[] triangleColourB;
    public int[] triangleColourC;
    /** Texture per triangle (-1 none), or null when the tile has none. */
    public int[] triangleTexture;
    public boolean flat;
}
