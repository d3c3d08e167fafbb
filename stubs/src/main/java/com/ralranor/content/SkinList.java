package com.ralranor.content;

/**
 * Stand-in for the game engine's animation skin list (not part of this project): for each entry,
 * the kind of transform and the vertex labels it moves (face labels for a change of alpha).
 */
public class SkinList {

    /** Transform kinds: 0 sets the origin, 1 moves, 2 turns, 3 scales, 5 changes face alpha. */
    public final int[] types;
    public final int[][] labels;

    public SkinList(int[] types, int[][] labels) {
        this.types = types;
        this.labels = labels;
    }
}
