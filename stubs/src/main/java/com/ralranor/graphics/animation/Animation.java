package com.ralranor.graphics.animation;

import com.ralranor.entity.definitions.CerberaxHound;
import com.ralranor.entity.definitions.InfernalOverlord;
import com.ralranor.entity.definitions.InfernalWyrmFire;
import com.ralranor.entity.definitions.InfernalWyrmFlight;
import com.ralranor.entity.definitions.KharosColossus;
import com.ralranor.entity.definitions.OxcusMech;
import com.ralranor.entity.definitions.PilgrimTyrantEffects;
import com.ralranor.entity.definitions.SpiderBrood;
import com.ralranor.entity.definitions.StrongholdFire;
import com.ralranor.entity.definitions.TurkeySlayerGun;
import com.ralranor.entity.definitions.TurkeyTyrantEffects;
import com.ralranor.entity.definitions.TurkeyTyrantRig;

import java.util.Arrays;

/**
 * Stand-in for the game engine's animation sequence (not part of this project): its frames, how
 * long each lasts and which labels it leaves to another animation. There is no game cache here,
 * so the tables start empty and hold what the client registers.
 */
public class Animation {

    /** The loaded animations by id; null until {@link #loadTables} runs at start. */
    public static Animation[] anims;

    public int[] frameIDs;
    public int[] delays;
    /** The labels this animation moves when it is layered over another; null for all. */
    public int[] animationFlowControl;
    /** Steps back from the end when the animation repeats (-1: from the start), and its priority. */
    public int loop = -1;
    public int priority;

    /** The frame id at a step, -1 past the last step. */
    public int frameAt(int step) {
        return step >= 0 && step < frameIDs.length ? frameIDs[step] : -1;
    }

    /**
     * Loads the animation, frame and graphic tables (empty, with graphic 0 as the template the
     * custom graphics copy), then, as the engine's loader does, registers the client's own
     * animations, models and graphics.
     */
    public static void loadTables() {
        if (anims == null) {
            anims = new Animation[0];
        }
        if (FrameReader.animationlist == null) {
            FrameReader.animationlist = new FrameReader[0][];
        }
        if (SpotAnim.cache.length == 0) {
            SpotAnim.cache = new SpotAnim[]{new SpotAnim()};
        }
        InfernalOverlord.ensureRegistered();
        SpiderBrood.ensureRegistered();
        KharosColossus.ensureRegistered();
        OxcusMech.ensureRegistered();
        CerberaxHound.ensureRegistered();
        InfernalWyrmFire.ensureRegistered();
        InfernalWyrmFlight.ensureRegistered();
        TurkeyTyrantRig.ensureRegistered();
        TurkeyTyrantEffects.ensureRegistered();
        TurkeySlayerGun.ensureRegistered();
        PilgrimTyrantEffects.ensureRegistered();
        StrongholdFire.ensureRegistered();
    }

    /** Adds animation {@code id} with the given frames; false while the table is not loaded. */
    public static boolean registerCustom(int id, int[] frameIds, int[] delays, int loop, int priority) {
        if (anims == null) {
            return false;
        }
        if (anims.length <= id) {
            anims = Arrays.copyOf(anims, id + 1);
        }
        Animation a = new Animation();
        a.frameIDs = frameIds;
        a.delays = delays;
        a.loop = loop;
        a.priority = priority;
        anims[id] = a;
        return true;
    }
}
