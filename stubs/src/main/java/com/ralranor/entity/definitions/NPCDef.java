package com.ralranor.entity.definitions;

import com.ralranor.client.Client;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.model.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's NPC definitions (not part of this project): the loaded
 * definitions, their built models, and the model posed by animation frames.
 */
public final class NPCDef {

    /** The loaded definitions by id. */
    public static final Map<Integer, NPCDef> cache = new HashMap<>();
    /** Built (lit) models by NPC id; cleared when the lighting changes. */
    public static final Map<Integer, Model> modelCache = new HashMap<>();

    public int id = -1;
    public String name;
    public int squaresNeeded = 1;
    public boolean preciseHover;
    /** The forms this NPC takes by the value of client setting {@code settingId}; null for none. */
    public int[] childrenIDs;
    public int settingId = -1;

    public static NPCDef forID(int id) {
        return cache.get(id);
    }

    /** The form the client's setting picks, or null when it picks none. */
    public NPCDef getAlteredNPCDef() {
        int value = settingId == -1 || Client.instance == null ? -1 : Client.instance.variousSettings[settingId];
        return value < 0 || value >= childrenIDs.length || childrenIDs[value] == -1 ? null : forID(childrenIDs[value]);
    }

    /** The model posed by {@code frame}, with {@code extraFrame} under it (-1 for none). */
    public Model getAnimatedModel(int extraFrame, int frame, int[] flow) {
        return method164(extraFrame, frame, flow, -1, 0, 0);
    }

    /**
     * The model posed by {@code primaryFrame} (moving the {@code flow} labels, all when null) over
     * {@code extraFrame}, tweened toward {@code nextFrame} by {@code cycle} of {@code duration}.
     * Null when this NPC has no built model.
     */
    public Model method164(int extraFrame, int primaryFrame, int[] flow, int nextFrame, int duration, int cycle) {
        Model base = modelCache.get(id);
        if (base == null) {
            return null;
        }
        Model model = pose(base, extraFrame, primaryFrame, flow);
        if (nextFrame != -1 && duration > 0) {
            Model next = pose(base, extraFrame, nextFrame, flow);
            for (int v = 0; v < model.anInt1626; v++) {
                model.anIntArray1627[v] += (next.anIntArray1627[v] - model.anIntArray1627[v]) * cycle / duration;
                model.anIntArray1628[v] += (next.anIntArray1628[v] - model.anIntArray1628[v]) * cycle / duration;
                model.anIntArray1629[v] += (next.anIntArray1629[v] - model.anIntArray1629[v]) * cycle / duration;
            }
        }
        return model;
    }

    private static Model pose(Model base, int extraFrame, int frame, int[] flow) {
        Model model = new Model(true, FrameReader.isNullFrame(frame) && FrameReader.isNullFrame(extraFrame), true, base);
        model.createBones();
        if (extraFrame != -1) {
            model.applyTransform(extraFrame);
            model.applyTransform(frame, flow);
        } else {
            model.applyTransform(frame);
        }
        return model;
    }
}
