package com.ralranor.entity;

import com.ralranor.graphics.animation.SpotAnim;

/**
 * Stand-in for the game engine's projectile (not part of this project): where it is in flight and
 * the graphic it shows.
 */
public final class Projectile {

    /** Scene position in fine units; Z is the height. */
    public double currentPositionX;
    public double currentPositionY;
    public double currentPositionZ;
    public SpotAnim gfx;

    public SpotAnim getGfx() {
        return gfx;
    }
}
