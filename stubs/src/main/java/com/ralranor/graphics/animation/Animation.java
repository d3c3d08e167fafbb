package com.ralranor.graphics.animation;

/**
 * Stand-in for the game engine's animation sequence (not part of this project): its frames, how
 * long each lasts and which labels it leaves to another animation.
 */
public class Animation {

    /** The loaded animations by id. */
    public static Animation[] anims = new Animation[0];

    public int[] frameIDs;
    public int[] delays;
    /** The labels this animation moves when it is layered over another; null for all. */
    public int[] animationFlowControl;

    /** The frame id at a step, -1 past the last step. */
    public int frameAt(int step) {
        return step >= 0 && step < frameIDs.length ? frameIDs[step] : -1;
    }
}
