package com.ralranor.entity;

import com.ralranor.graphics.model.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's player character (not part of this project): its model is the one
 * built for its appearance.
 */
public final class Player extends Entity {

    /** Built player models by appearance; cleared when the lighting changes. */
    public static final Map<Long, Model> modelCache = new HashMap<>();

    /** The appearance this player wears; set with its appearance update. */
    public long appearance;
    public boolean visible;

    @Override
    public Model getRotatedModel() {
        return modelCache.get(appearance);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
