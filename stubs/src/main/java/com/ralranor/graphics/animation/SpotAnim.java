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
    public int modelId = -1;
    /** The model built from {@link #modelId}; null until first asked for. */
    public Model model;
    public Animation animation;
    /** Recoloured faces: each colour in {@code originalColours} is drawn as the same slot of {@code destColours}. */
    public int[] originalColours;
    public int[] destColours;
    /** Horizontal and vertical scale, 128 = unchanged. */
    public int sizeXY = 128;
    public int sizeZ = 128;
    public int rotation;
    public int lightness;
    public int shadow;

    public int getId() {
        return id;
    }

    /** The graphic's model, built once through the model loader and recoloured. */
    public Model getModel() {
        if (model == null && modelId != -1) {
            model = Model.getModel(modelId);
            for (int i = 0; model != null && originalColours != null && i < originalColours.length; i++) {
                model.recolour(originalColours[i], destColours[i]);
            }
        }
        return model;
    }

    /** A copy of this graphic under id {@code newId}, not yet in the table. */
    public SpotAnim copy(int newId) {
        SpotAnim s = new SpotAnim();
        s.id = newId;
        s.modelId = modelId;
        s.animation = animation;
        s.originalColours = originalColours;
        s.destColours = destColours;
        s.sizeXY = sizeXY;
        s.sizeZ = sizeZ;
        s.rotation = rotation;
        s.lightness = lightness;
        s.shadow = shadow;
        return s;
    }

    /** Puts this graphic in the table at its id, dropping any model built before. */
    public void cache() {
        model = null;
        cache[id] = this;
    }

    public void removeRecolors() {
        originalColours = null;
        destColours = null;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public void setAnimation(int animId) {
        animation = Animation.anims[animId];
    }

    public int getSizeXY() {
        return sizeXY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    public void setSizeXY(int sizeXY) {
        this.sizeXY = sizeXY;
    }

    public void setSizeZ(int sizeZ) {
        this.sizeZ = sizeZ;
    }
}
