package com.ralranor.entity.definitions;

import com.ralranor.client.Client;
import com.ralranor.graphics.model.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's object definitions (not part of this project): the loaded
 * definitions and their built models. With no game cache, an id not loaded gets a plain definition
 * named after its id, one tile in size.
 */
public final class ObjectDef {

    /** The loaded definitions by id. */
    public static final Map<Integer, ObjectDef> cache = new HashMap<>();
    /** Built (lit) models by object id; cleared when the lighting changes. */
    public static final Map<Integer, Model> completedModelCache = new HashMap<>();

    public String name;
    public int sizeX = 1;
    public int sizeY = 1;
    /** The forms this object takes by the value of client setting {@code settingId}; null for none. */
    public int[] configObjectIDs;
    public int settingId = -1;

    public static ObjectDef forID(int id) {
        return cache.computeIfAbsent(id, key -> {
            ObjectDef def = new ObjectDef();
            def.name = "Object " + key;
            return def;
        });
    }

    /** The form the client's setting picks, or null when it picks none. */
    public ObjectDef getTransformedObject() {
        int value = settingId == -1 || Client.instance == null ? -1 : Client.instance.variousSettings[settingId];
        return value < 0 || value >= configObjectIDs.length || configObjectIDs[value] == -1 ? null : forID(configObjectIDs[value]);
    }
}
