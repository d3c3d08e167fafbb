package com.ralranor.graphics.animation;

import com.ralranor.graphics.model.Model;

/**
 * Stand-in for the game engine's graphic ("spot animation") definition (not part of this
 * project): a model with its animation, scale and lighting.
 */
public class SpotAnim {

    /** The loaded graphics by id. */
    public static SpotAnim[] cache = new SpotAnim[0];

    public int id;
    public Model model;
    public Animation animation;
    /** Horizontal and vertical scale, 128 = unchanged. */
    public int sizeXY = 128;
    public int sizeZ = 128;
    public int lightness;
    public int shadow;

    public int getId() {
        return id;
    }

    public Model getModel() {
        return model;
    }

    public int getSizeXY() {
        return sizeXY;
    }

    public int getSizeZ() {
        return sizeZ;
    }
}
