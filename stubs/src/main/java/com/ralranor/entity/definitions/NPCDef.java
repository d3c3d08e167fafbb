package com.ralranor.entity.definitions;

import com.ralranor.client.Client;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.model.Model;
import com.ralranor.world.WorldController;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's NPC definitions (not part of this project): the loaded
 * definitions, their built models, and the model posed by animation frames. As the engine's
 * loader does, {@link #forID} applies the client's own definition to each custom NPC id. There is
 * no game cache: a definition whose models cannot be loaded is drawn as a plain box sized from its
 * tiles and scale.
 */
public final class NPCDef {

    /** The loaded definitions by id. */
    public static final Map<Integer, NPCDef> cache = new HashMap<>();
    /** Built (lit) models by NPC id; cleared when the lighting changes. */
    public static final Map<Integer, Model> modelCache = new HashMap<>();

    public int id = -1;
    public String name;
    public String description;
    public int combatLevel = -1;
    /** Right-click options, five slots, null for none. */
    public String[] actions;
    public int[] models;
    public int standAnim = -1;
    public int walkAnim = -1;
    public int runAnim = -1;
    public int squaresNeeded = 1;
    /** Model scale across and up, 128 = unchanged. */
    public int sizeXZ = 128;
    public int sizeY = 128;
    public boolean drawMinimapDot = true;
    /** Recoloured faces: each colour in {@code originalColours} is drawn as the same slot of {@code destColours}. */
    public int[] originalColours;
    public int[] destColours;
    public boolean preciseHover;
    /** The forms this NPC takes by the value of client setting {@code settingId}; null for none. */
    public int[] childrenIDs;
    public int settingId = -1;

    /** The loaded definition, or for a custom NPC id the client's own; null for any other id. */
    public static NPCDef forID(int id) {
        NPCDef def = cache.get(id);
        if (def == null) {
            def = new NPCDef();
            def.id = id;
            if (!applyCustom(def, id)) {
                return null;
            }
            cache.put(id, def);
        }
        return def;
    }

    private static boolean applyCustom(NPCDef def, int id) {
        if (id >= OrcHorde.WARRIOR && id <= OrcHorde.BRUTE) {
            OrcHorde.apply(def, id);
        } else if (id >= RevenantHorde.HORROR && id <= RevenantHorde.DRAGON) {
            RevenantHorde.apply(def, id);
        } else if (SecondaryPets.isPet(id)) {
            SecondaryPets.apply(def, id);
        } else if (id >= SpiderBrood.VENOM && id <= SpiderBrood.VOID) {
            SpiderBrood.apply(def, id);
        } else if (id == KharosColossus.NPC_ID) {
            KharosColossus.apply(def);
        } else if (id == KharosColossus.MINION_ID) {
            KharosColossus.applyMinion(def);
        } else if (id == OxcusMech.NPC_ID) {
            OxcusMech.apply(def);
        } else if (id == CerberaxHound.NPC_ID) {
            CerberaxHound.apply(def);
        } else {
            return false;
        }
        return true;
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
     * Scaled by {@link #sizeXZ} and {@link #sizeY}.
     */
    public Model method164(int extraFrame, int primaryFrame, int[] flow, int nextFrame, int duration, int cycle) {
        Model base = modelCache.computeIfAbsent(id, k -> buildModel());
        Model model = pose(base, extraFrame, primaryFrame, flow);
        if (nextFrame != -1 && duration > 0) {
            Model next = pose(base, extraFrame, nextFrame, flow);
            for (int v = 0; v < model.anInt1626; v++) {
                model.anIntArray1627[v] += (next.anIntArray1627[v] - model.anIntArray1627[v]) * cycle / duration;
                model.anIntArray1628[v] += (next.anIntArray1628[v] - model.anIntArray1628[v]) * cycle / duration;
                model.anIntArray1629[v] += (next.anIntArray1629[v] - model.anIntArray1629[v]) * cycle / duration;
            }
        }
        if (sizeXZ != 128 || sizeY != 128) {
            model.scaleT(sizeXZ, sizeXZ, sizeY);
        }
        return model;
    }

    /** The definition's models joined, recoloured and lit; a plain box when none can be loaded. */
    private Model buildModel() {
        Model[] parts = new Model[models == null ? 0 : models.length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = Model.getModel(models[i]);
        }
        Model model = parts.length == 1 && parts[0] != null ? parts[0] : new Model(parts);
        if (model.anInt1626 == 0) {
            model = box(squaresNeeded * 64, squaresNeeded * 128);
        }
        for (int i = 0; originalColours != null && i < originalColours.length; i++) {
            model.recolour(originalColours[i], destColours[i]);
        }
        model.light(64, 850, -30, -50, -30, true);
        return model;
    }

    /** A grey box standing on the ground, {@code half} out from the centre each way, all on label 0. */
    private static Model box(int half, int height) {
        Model box = WorldController.box(half, half, height, 80);
        box.vertexSkin = new int[8];
        return box;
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
