package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;

/**
 * Client-side synthetic animation that pulses the scale of four model groups
 * out of phase, registered under {@link #ANIM}.
 */
public final class StrongholdFire {

    public static final int ANIM = 30210;

    private static final int FRAME_FILE = 4995;
    private static final int FRAMES = 10;
    private static final int DELAY = 3;
    private static final int GROUPS = 4;

    private static boolean registered;

    private StrongholdFire() {
    }

    /**
     * Registration is deferred until both animation tables exist; until it succeeds, every call
     * rebuilds and retries.
     */
    public static synchronized void ensureRegistered() {
        if (registered || Animation.anims == null || FrameReader.animationlist == null) {
            return;
        }

        // Group g: origin op at [2g], scale op at [2g+1], both on label g + 1.
        int[] masterOps = new int[GROUPS * 2];
        int[][] masterGroups = new int[GROUPS * 2][];
        for (int g = 0; g < GROUPS; g++) {
            masterOps[2 * g] = 0;
            masterOps[2 * g + 1] = 3;
            masterGroups[2 * g] = masterGroups[2 * g + 1] = new int[] { g + 1 };
        }
        SkinList sl = new SkinList(masterOps, masterGroups);

        FrameReader[] frames = new FrameReader[FRAMES];
        int[] ids = new int[FRAMES];
        int[] delays = new int[FRAMES];
        for (int f = 0; f < FRAMES; f++) {
            int[] label = new int[GROUPS * 2];
            int[] tx = new int[label.length], ty = new int[label.length], tz = new int[label.length];
            for (int g = 0; g < GROUPS; g++) {
                // Each group is offset by 1.7 radians of phase, so the four pulses never peak
                // together.
                double t = 2.0 * Math.PI * f / FRAMES + g * 1.7;
                double flash = 1.0 + 0.20 * Math.sin(t) + 0.08 * Math.sin(t * 3 + g);
                double breathe = 1.0 - 0.09 * Math.sin(t + 0.6);
                label[2 * g] = 2 * g;
                label[2 * g + 1] = 2 * g + 1;
                // per-group scale pulse: height by flash, width/depth by breathe
                tx[2 * g + 1] = (int) Math.round(128.0 * breathe);
                ty[2 * g + 1] = (int) Math.round(128.0 * flash);
                tz[2 * g + 1] = (int) Math.round(128.0 * breathe);
            }
            frames[f] = FrameReader.createSynthetic(sl, label, tx, ty, tz, DELAY);
            // A frame id packs the frame file in the high part with the frame index in the low 16
            // bits; f stays below FRAMES, so the index never spills into the high part.
            ids[f] = (FRAME_FILE << 16) | f;
            delays[f] = DELAY;
        }
        // If the frame file cannot be registered, the flag stays false, so a later call tries
        // again.
        if (!FrameReader.registerSynthetic(FRAME_FILE, frames)) {
            return;
        }
        registered = Animation.registerCustom(ANIM, ids, delays, FRAMES, 5);
    }

}
