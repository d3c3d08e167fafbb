package com.ralranor.entity;

import com.ralranor.graphics.model.Model;

/**
 * Stand-in for the game engine's moving character (not part of this project): its scene position,
 * size and the animation and graphic it is playing.
 */
public abstract class Entity {

    /** Scene position in fine units (128 per tile), the model height and the size in tiles. */
    public int x;
    public int y;
    public int height;
    public int boundDim = 1;

    /** The running animation (-1 none), its start delay, current and next step and step time. */
    public int anim = -1;
    public int animationDelay;
    public int currentAnimFrame;
    public int nextAnimationFrame;
    public int animCycle;
    /** The standing or walking animation, the idle one, and their current and next step and time. */
    public int forcedAnim = -1;
    public int idleAnim = -1;
    public int currentForcedAnimFrame;
    public int nextIdleAnimationFrame;
    public int idleCycle;
    /** The graphic on the character (-1 none), its step (-1 not playing), height, start delay and step time. */
    public int graphic = -1;
    public int currentAnim = -1;
    public int graphicHeight;
    public int graphicDelay;
    public int graphicCycle;

    public abstract Model getRotatedModel();

    public abstract boolean isVisible();
}
