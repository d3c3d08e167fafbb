package com.ralranor.world;

import com.ralranor.entity.definitions.ObjectDef;
import com.ralranor.graphics.model.Model;

/**
 * Stand-in for the game engine's animated scene object (not part of this project): an object's
 * built model at its current animation frame.
 */
public final class ObjectOnTile {

    public int objectId;
    /** The animation frame shown, -1 for none. */
    public int frame = -1;

    /** The built model posed at the current frame; null when the object has no built model. */
    public Model getRotatedModel() {
        Model base = ObjectDef.completedModelCache.get(objectId);
        if (base == null) {
            return null;
        }
        Model model = new Model(true, false, true, base);
        model.createBones();
        model.applyTransform(frame);
        return model;
    }
}
