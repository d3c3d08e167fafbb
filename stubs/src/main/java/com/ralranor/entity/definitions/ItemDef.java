package com.ralranor.entity.definitions;

import com.ralranor.graphics.sprite.Sprite;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's item definitions (not part of this project): the loaded
 * definitions with their name and inventory picture.
 */
public final class ItemDef {

    /** The loaded definitions by id. */
    public static final Map<Integer, ItemDef> cache = new HashMap<>();

    public String name;
    /** The inventory picture; the same for any amount. */
    public Sprite sprite;

    /**
     * The loaded definition. With no game cache here, an id that was never loaded gets a plain
     * definition whose picture is a blank placeholder.
     */
    public static ItemDef forID(int id) {
        return cache.computeIfAbsent(id, key -> {
            ItemDef def = new ItemDef();
            def.sprite = new Sprite(32, 32);
            Arrays.fill(def.sprite.myPixels, 0x5A5A5A);
            return def;
        });
    }

    /** A copy of the item's picture, outlined in {@code outlineColour} unless it is 0. */
    public static Sprite getSprite(int id, int amount, int outlineColour) {
        ItemDef def = forID(id);
        if (def.sprite == null) {
            return null;
        }
        Sprite copy = new Sprite(def.sprite.myWidth, def.sprite.myHeight);
        System.arraycopy(def.sprite.myPixels, 0, copy.myPixels, 0, copy.myPixels.length);
        if (outlineColour != 0) {
            copy.outline(outlineColour);
        }
        return copy;
    }
}
