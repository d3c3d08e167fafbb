package com.ralranor.world;

/**
 * Stand-in for the game engine's highlighted tile (not part of this project): where it is and how
 * the world draws it.
 */
public final class HighlightTile {

    public enum HighlightType {
        PLAYER_STANDING,
        WALK_DESTINATION,
        USER_MARKER
    }

    public final int plane;
    public final int localX;
    public final int localY;
    public final HighlightType type;
    /** Fill colour (RGB), fill opacity 0..255, border width in pixels and the label, if any. */
    public int color;
    public int alpha;
    public int borderSize;
    public String markerLabel;

    public HighlightTile(int plane, int localX, int localY, int color, int alpha, int borderSize, HighlightType type) {
        this.plane = plane;
        this.localX = localX;
        this.localY = localY;
        this.color = color;
        this.alpha = alpha;
        this.borderSize = borderSize;
        this.type = type;
    }
}
