/*
 * Builds a gun's client-side assets in code: two procedural meshes (a muzzle flash with smoke, and
 * a pellet spray), player arm and head poses for a single shot and for a skyward volley, effect
 * animations for both meshes, and two spot-anim entries. The meshes are registered first as model
 * factories. All generated frames then go into one frame file, and each animation lists its frames
 * by index in that file. The spot anims are copied from cache entry zero and bind each mesh to its
 * effect animation. Each stage runs once and is retried on a later call until it succeeds.
 */
package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turkey Slayer Gun - synthetic player animations, models and spot anims:
 *
 * <ul>
 *   <li>{@link #ANIM_FIRE} - raise, single shot with recoil, lower;</li>
 *   <li>{@link #ANIM_VOLLEY} - raise skyward, several shots at fixed frames, lower.</li>
 * </ul>
 */
public final class TurkeySlayerGun {

    /**
     * Public ids other code can use to play the two player animations and show the two spot anims.
     */
    public static final int ANIM_FIRE = 30245;
    public static final int GFX_MUZZLE = 3125;
    public static final int GFX_SHOT = 3126;
    public static final int ANIM_VOLLEY = 30248;

    /**
     * Effect animations used only by the spot anims created below.
     */
    private static final int ANIM_MUZZLE = 30246;
    private static final int ANIM_SHOT = 30247;

    private static final int MUZZLE_MODEL = 199975;
    private static final int SHOT_MODEL = 199976;
    /**
     * All 84 frames (30 fire, 32 volley, 14 muzzle, 8 shot) share this frame file, and their ids
     * hold the frame's index in the low 16 bits.
     */
    private static final int FRAME_FILE = 5000;

    /**
     * Model group labels for the gun arm (G_), the supporting arm (S_), the gun itself and the
     * head and neck.
     */
    private static final int G_SHOULDER = 21, G_UPPER = 20, G_ELBOW = 17, G_FORE = 19, G_HAND = 27, GUN = 50;
    private static final int S_SHOULDER = 25, S_UPPER = 26, S_ELBOW = 23, S_FORE = 22, S_HAND = 28;
    private static final int HEAD = 1, NECK_A = 2, NECK_B = 3;

    /**
     * Joint pivots for the two arms. The G_ and S_ values mirror each other in x.
     */
    private static final int[] G_WRIST_P = { -34, -104, 0 };

    private static final int[] G_ELBOW_P = { -29, -141, 2 };

    private static final int[] G_SHOULDER_P = { -20, -162, 0 };
    private static final int[] S_WRIST_P = { 34, -104, 0 };

    private static final int[] S_ELBOW_P = { 29, -141, 2 };

    private static final int[] S_SHOULDER_P = { 20, -162, 0 };
    private static final int[] NECK_P = { 0, -172, 0 };

    /**
     * Part indices for PIVOTS and GROUPS, and the row order of each pose array; PARTS is the row
     * count.
     */
    private static final int P_GWRIST = 0, P_GELBOW = 1, P_GSHOULDER = 2;
    private static final int P_SWRIST = 3, P_SELBOW = 4, P_SSHOULDER = 5, P_HEAD = 6, PARTS = 7;
    private static final int[][] PIVOTS = {
            G_WRIST_P, G_ELBOW_P, G_SHOULDER_P, S_WRIST_P, S_ELBOW_P, S_SHOULDER_P, NECK_P
    };
    /**
     * Each shoulder group contains its elbow group, and each elbow group contains its wrist group.
     * Turning a shoulder therefore carries the forearm, hand and, on the gun side, the gun along
     * with it.
     */
    private static final int[][] GROUPS = {
            { G_HAND, GUN }, { G_ELBOW, G_FORE, G_HAND, GUN },
            { G_SHOULDER, G_UPPER, G_ELBOW, G_FORE, G_HAND, GUN },
            { S_HAND }, { S_ELBOW, S_FORE, S_HAND },
            { S_SHOULDER, S_UPPER, S_ELBOW, S_FORE, S_HAND },
            { HEAD, NECK_A, NECK_B }
    };

    // ===== timing =====
    private static final int FIRE_FRAMES = 30;
    private static final int FRAME_DELAY = 2;
    private static final int FIRE_FRAME = 16;

    /**
     * Volley length in frames; recoil kicks start at each of
     * {@link #VOLLEY_SHOT_FRAMES} and decay over three frames.
     */
    static final int VOLLEY_FRAMES = 32;
    /**
     * Shots start 4 frames apart and each kick lasts 3 frames, so kicks never overlap.
     */
    static final int[] VOLLEY_SHOT_FRAMES = { 10, 14, 18, 22 };

    /**
     * These tuning angles are in degrees and can be overridden by system properties. They are read
     * once, during class initialisation.
     */
    static double skyShoulder = d("gun.skyShoulder", -150);
    static double skyElbow = d("gun.skyElbow", -14);
    static double skyWrist = d("gun.skyWrist", 86);
    static double skyInward = d("gun.skyInward", -6);
    static double skySup = d("gun.skySup", -128);
    static double skySupElbow = d("gun.skySupElbow", -46);
    static double skySupIn = d("gun.skySupIn", 30);
    static double skyHead = d("gun.skyHead", -26);
    static double aimShoulder = d("gun.shoulder", -62);
    static double aimElbow = d("gun.elbow", -26);
    static double aimWrist = d("gun.wrist", 86);
    static double aimInward = d("gun.inward", -12);
    static double supShoulder = d("gun.sup", -58);
    static double supElbow = d("gun.supElbow", -40);
    static double supInward = d("gun.supIn", 34);
    static double kick = d("gun.kick", -26);
    static double headTilt = d("gun.head", 10);
    /**
     * Muzzle position, used both for the flash mesh and as the pivot of the muzzle effect frames.
     */
    static double[] muzzle = { d("gun.mx", -21), d("gun.my", -134), d("gun.mz", -126) };

    /**
     * Each flag stays false after a failed attempt, so ensureRegistered tries that stage again on
     * its next call.
     */
    private static boolean modelsRegistered, animationsRegistered, spotAnimsRegistered;

    /**
     * Packed colours; each lum stays at or below 127 and each sat at or below 7, so the fields
     * never overlap. For example, hsl(8, 2, 124) = 8192 + 256 + 124 = 8572.
     */
    private static final int FLASH_WHITE = hsl(8, 2, 124);
    private static final int FLASH_YELLOW = hsl(9, 7, 104);
    private static final int FLASH_ORANGE = hsl(5, 7, 84);
    private static final int SMOKE = hsl(8, 0, 92);
    private static final int SMOKE_DARK = hsl(8, 0, 66);
    private static final int PELLET = hsl(7, 7, 110);
    private static final int PELLET_HOT = hsl(5, 7, 90);
    private static final int STREAK = hsl(8, 6, 116);

    public static final int MUZZLE_DELAY = 32;

    /** Reads a tuning value from a system property, falling back to the default. */
    private static double d(String key, double def) {
        // A malformed property value makes parseDouble throw, which causes class initialisation to
        // fail.
        String v = System.getProperty(key);
        return v == null ? def : Double.parseDouble(v);
    }

    private TurkeySlayerGun() {
    }

    /**
     * The models are registered without preconditions. The animations wait until both frame tables
     * exist, and the spot anims wait until the animations have succeeded, because they refer to
     * ANIM_MUZZLE and ANIM_SHOT.
     */
    public static synchronized void ensureRegistered() {
        if (!modelsRegistered) {
            Model.customModels.put(MUZZLE_MODEL, TurkeySlayerGun::createMuzzle);
            Model.customModels.put(SHOT_MODEL, TurkeySlayerGun::createShot);
            modelsRegistered = true;
        }
        if (!animationsRegistered && Animation.anims != null && FrameReader.animationlist != null) {
            animationsRegistered = registerAnimations();
        }
        if (animationsRegistered && !spotAnimsRegistered) {
            spotAnimsRegistered = registerSpotAnims();
        }
    }

    private static int hsl(int hue, int sat, int lum) {
        return (hue << 10) | (sat << 7) | lum;
    }

    /**
     * Negates y and z before passing the point to InfernalOverlord.p, so muzzle coordinates can be
     * written with y and z flipped.
     */
    private static double[] m(double x, double y, double z) {
        return InfernalOverlord.p(x, -y, -z);
    }

    /**
     * Reads the muzzle array each time it is called. Bone 0 holds the flash, a core plus 8 short
     * radial shards alternating radius 30/20 and 6 long shards of length 46, 56, 66 repeating.
     * Bone 1 holds 7 smoke puffs at depths 18, 24 and 30.
     */
    static Model createMuzzle() {
        InfernalOverlord.Mesh mesh = new InfernalOverlord.Mesh();
        double mx = muzzle[0], my = muzzle[1], mz = muzzle[2];
        mesh.bone = 0;
        mesh.octa(m(mx, my, mz - 6), 9, 1.0, FLASH_WHITE);
        for (int i = 0; i < 8; i++) {
            double a = 2.0 * Math.PI * i / 8 + 0.2;
            double r = (i % 2 == 0) ? 30 : 20;
            mesh.shard(m(mx, my, mz - 4),
                    m(mx + Math.cos(a) * r, my + Math.sin(a) * r, mz - 10), 9, 3,
                    (i % 2 == 0) ? FLASH_YELLOW : FLASH_ORANGE, new double[] { 0, 0, 1 });
        }
        for (int i = 0; i < 6; i++) {
            double a = 2.0 * Math.PI * i / 6;
            double len = 46 + 10 * (i % 3);
            mesh.shard(m(mx, my, mz - 4),
                    m(mx + Math.cos(a) * 12, my + Math.sin(a) * 12, mz - len), 11, 3,
                    (i % 2 == 0) ? FLASH_YELLOW : FLASH_WHITE,
                    new double[] { -Math.sin(a), Math.cos(a), 0 });
        }
        // The smoke sits on bone 1 so that the muzzle animation can scale and move it separately
        // from the flash.
        mesh.bone = 1;
        for (int i = 0; i < 7; i++) {
            double a = 2.0 * Math.PI * i / 7;
            mesh.octa(m(mx + Math.cos(a) * 10, my - 4 + Math.sin(a) * 8, mz - 18 - 6 * (i % 3)),
                    11 + 3 * (i % 2), 0.9, (i % 3 == 0) ? SMOKE_DARK : SMOKE);
        }
        return InfernalOverlord.build(mesh);
    }

    /**
     * Seven pellets, each drawn as an octahedron trailed by a streak from z-3 to z-34, with x and
     * y pulled in by 0.8. The first pellet is larger, and the colours alternate.
     */
    static Model createShot() {
        InfernalOverlord.Mesh mesh = new InfernalOverlord.Mesh();
        mesh.bone = 0;
        double[][] pellets = {
                { 0, 0, 0 }, { 9, 4, -6 }, { -8, 5, -4 }, { 3, -8, -8 },
                { -5, -6, 4 }, { 10, -3, 5 }, { -11, 1, -10 }
        };
        for (int i = 0; i < pellets.length; i++) {
            double[] q = pellets[i];
            mesh.octa(InfernalOverlord.p(q[0], q[1], q[2]), (i == 0) ? 6 : 4.5, 1.0,
                    (i % 2 == 0) ? PELLET : PELLET_HOT);
            mesh.shard(InfernalOverlord.p(q[0], q[1], q[2] - 3),
                    InfernalOverlord.p(q[0] * 0.8, q[1] * 0.8, q[2] - 34), 4, 1, STREAK,
                    new double[] { 0, 1, 0 });
        }
        return InfernalOverlord.build(mesh);
    }

    /**
     * Converts degrees to a 2048-unit circle and wraps the result into 0..2047. For example, -62°
     * rounds to -353, which masks to 1695.
     */
    private static int units(double deg) {
        return (int) Math.round(deg * 2048.0 / 360.0) & 2047;
    }

    /**
     * Scale uses 128 as 1.0 and is clamped to at least 1. For example, sc(1.15) = 147 and sc(0.01)
     * = 1.
     */
    private static int sc(double s) {
        return Math.max(1, (int) Math.round(128.0 * s));
    }

    /**
     * Smoothstep on t clamped to 0..1: ease(0.5) = 0.5, and the slope is zero at both ends.
     */
    private static double ease(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * For each part k, entry 2k sets the origin with no groups and entry 2k+1 applies op 2 to that
     * part's groups. The groups are cloned so the skin shares no arrays with GROUPS.
     */
    private static SkinList playerSkin() {
        int[] op = new int[PARTS * 2];
        int[][] g = new int[PARTS * 2][];
        for (int k = 0; k < PARTS; k++) {
            op[2 * k] = 0;
            g[2 * k] = new int[0];
            op[2 * k + 1] = 2;
            g[2 * k + 1] = GROUPS[k].clone();
        }
        return new SkinList(op, g);
    }

    /**
     * Origin entries receive the part's pivot, and op-2 entries receive the pose's three degree
     * values converted by units.
     */
    private static FrameReader pose(SkinList sl, double[][] pyr, int delay) {
        int n = PARTS * 2;
        int[] lab = new int[n];
        int[] x = new int[n], y = new int[n], z = new int[n];
        for (int k = 0; k < PARTS; k++) {
            lab[2 * k] = 2 * k;
            x[2 * k] = PIVOTS[k][0];
            y[2 * k] = PIVOTS[k][1];
            z[2 * k] = PIVOTS[k][2];
            lab[2 * k + 1] = 2 * k + 1;
            x[2 * k + 1] = units(pyr[k][0]);
            y[2 * k + 1] = units(pyr[k][1]);
            z[2 * k + 1] = units(pyr[k][2]);
        }
        return FrameReader.createSynthetic(sl, lab, x, y, z, delay);
    }

    /**
     * The arm rises over frames 0-9, holds through frame 21 and is back at rest by frame 29
     * (ease(1) = 1). Only the listed angles move; all others stay 0.
     */
    static double[][] firePose(int f) {
        double up;
        if (f < 10)
            up = ease(f / 9.0);
        else if (f < 22)
            up = 1.0;
        else
            up = 1.0 - ease((f - 22) / 7.0);
        double k = 0;
        // The kick is full at frame 16 and fades by frame 21. At frame 18, s = 2, ease(0.4) =
        // 0.352 and k = 0.648.
        if (f >= FIRE_FRAME && f < FIRE_FRAME + 6) {
            int s = f - FIRE_FRAME;
            k = (s == 0) ? 1.0 : Math.max(0, 1.0 - ease(s / 5.0));
        }
        double[][] p = new double[PARTS][3];
        p[P_GSHOULDER][0] = aimShoulder * up + 12.0 * k;
        p[P_GSHOULDER][1] = aimInward * up;
        p[P_GELBOW][0] = aimElbow * up;
        p[P_GWRIST][0] = aimWrist * up + kick * k;
        p[P_SSHOULDER][0] = supShoulder * up + 6.0 * k;
        p[P_SSHOULDER][1] = supInward * up;
        p[P_SELBOW][0] = supElbow * up;
        p[P_HEAD][0] = headTilt * up - 6.0 * k;
        return p;
    }

    /**
     * Rises over frames 0-8, holds until frame 25 and lowers over frames 26-31, ending at up = 0.
     */
    static double[][] volleyPose(int f) {
        double up;
        if (f < 9)
            up = ease(f / 8.0);
        else if (f < VOLLEY_FRAMES - 6)
            up = 1.0;
        else
            up = 1.0 - ease((f - (VOLLEY_FRAMES - 6)) / 5.0);
        double k = 0;
        // Linear decay after each shot. At frame 11, k = 1 - 1/3 ≈ 0.667. Taking the max means
        // overlapping kicks, if any, would not add up.
        for (int s : VOLLEY_SHOT_FRAMES) {
            if (f >= s && f < s + 3)
                k = Math.max(k, (f == s) ? 1.0 : 1.0 - (f - s) / 3.0);
        }
        double[][] p = new double[PARTS][3];
        p[P_GSHOULDER][0] = skyShoulder * up + 16.0 * k;
        p[P_GSHOULDER][1] = skyInward * up;
        p[P_GELBOW][0] = skyElbow * up;
        p[P_GWRIST][0] = skyWrist * up + 10.0 * k;
        p[P_SSHOULDER][0] = skySup * up + 8.0 * k;
        p[P_SSHOULDER][1] = skySupIn * up;
        p[P_SELBOW][0] = skySupElbow * up;
        p[P_HEAD][0] = skyHead * up + 4.0 * k;
        return p;
    }

    /**
     * Each id takes all.size() before its frame is added, so ids match frame indices in order:
     * fire 0-29, volley 30-61, muzzle 62-75, shot 76-83.
     */
    private static boolean registerAnimations() {
        List<FrameReader> all = new ArrayList<>();
        SkinList ps = playerSkin();
        int[] fire = new int[FIRE_FRAMES];
        for (int f = 0; f < FIRE_FRAMES; f++) {
            fire[f] = (FRAME_FILE << 16) | all.size();
            all.add(pose(ps, firePose(f), FRAME_DELAY));
        }
        int[] volley = new int[VOLLEY_FRAMES];
        for (int f = 0; f < VOLLEY_FRAMES; f++) {
            volley[f] = (FRAME_FILE << 16) | all.size();
            all.add(pose(ps, volleyPose(f), FRAME_DELAY));
        }
        // Entries 0 and 2 set the origin; entry 1 scales group 0 (the flash bone); entry 3 scales
        // group 1 (the smoke); entry 4, op 1 on group 1, gets offsets that drift the smoke over
        // time.
        SkinList ms = new SkinList(new int[] { 0, 3, 0, 3, 1 },
                new int[][] { {}

                        , { 0 }, {}

                        , { 1 }, { 1 } });
        int mx = (int) Math.round(muzzle[0]), my = (int) Math.round(muzzle[1]), mz = (int) Math.round(muzzle[2]);
        final int muzzleFrames = 14;
        int[] muzzleIds = new int[muzzleFrames];
        for (int i = 0; i < muzzleFrames; i++) {
            // The flash peaks at frame 1, and from frame 4 on it shrinks to sc(0.01) = 1, which is
            // effectively invisible.
            double flash = (i == 0) ? 0.7 : (i == 1) ? 1.15 : (i == 2) ? 0.8 : (i == 3) ? 0.35 : 0.01;
            double u = (double) i / (muzzleFrames - 1);
            double smoke = (i < 1) ? 0.3 : 0.5 + 1.3 * ease(u);
            // Fades the last three frames by 0.75, 0.5 and 0.25. At frame 13 the smoke is 1.8 ×
            // 0.25 = 0.45.
            if (i >= muzzleFrames - 3)
                smoke *= (double) (muzzleFrames - i) / 4.0;
            muzzleIds[i] = (FRAME_FILE << 16) | all.size();
            all.add(FrameReader.createSynthetic(ms, new int[] { 0, 1, 2, 3, 4 },
                    new int[] { mx, sc(flash), mx, sc(smoke), 0 },
                    new int[] { my, sc(flash), my - 6, sc(smoke), (int) Math.round(-30.0 * ease(u)) },
                    new int[] { mz, sc(flash), mz - 20, sc(smoke), (int) Math.round(-10.0 * u) },
                    FRAME_DELAY));
        }
        // Entry 0 sets the origin, entry 1 (op 2) takes the spin angle and entry 2 scales; entries
        // 1 and 2 act on group 0.
        SkinList ss = new SkinList(new int[] { 0, 2, 3 }, new int[][] { {}

                , { 0 }, { 0 } });
        final int shotFrames = 8;
        int[] shotIds = new int[shotFrames];
        for (int i = 0; i < shotFrames; i++) {
            // The scale pulses between 0.88 and 1.12, and the z angle advances by units(45) = 256
            // each frame, making one full turn over 8 frames.
            double s = 1.0 + 0.12 * Math.sin(2.0 * Math.PI * i / shotFrames);
            shotIds[i] = (FRAME_FILE << 16) | all.size();
            all.add(FrameReader.createSynthetic(ss, new int[] { 0, 1, 2 },
                    new int[] { 0, 0, sc(s) },
                    new int[] { 0, 0, sc(s) },
                    new int[] { 0, units(360.0 * i / shotFrames), sc(s) }, FRAME_DELAY));
        }
        // The frame file must be in place before any animation refers to its ids.
        if (!FrameReader.registerSynthetic(FRAME_FILE, all.toArray(new FrameReader[0])))
            return false;
        // Uses &= so that all four registrations are attempted and the result is true only if
        // every one succeeds.
        boolean ok = Animation.registerCustom(ANIM_FIRE, fire, InfernalOverlord.delays(fire.length, FRAME_DELAY), -1,
                5);
        ok &= Animation.registerCustom(ANIM_VOLLEY, volley, InfernalOverlord.delays(volley.length, FRAME_DELAY), -1, 5);
        ok &= Animation.registerCustom(ANIM_MUZZLE, muzzleIds, InfernalOverlord.delays(muzzleIds.length, FRAME_DELAY),
                -1, 5);
        ok &= Animation.registerCustom(ANIM_SHOT, shotIds, InfernalOverlord.delays(shotIds.length, FRAME_DELAY), -1, 5);
        return ok;
    }

    /**
     * Needs cache entry 0 to exist as a template. Returning false leaves the flag unset so that a
     * later call retries.
     */
    private static boolean registerSpotAnims() {
        if (SpotAnim.cache == null || SpotAnim.cache[0] == null)
            return false;
        // Growing the cache to GFX_SHOT + 1 fits both ids, since GFX_MUZZLE is below GFX_SHOT.
        if (SpotAnim.cache.length <= GFX_SHOT)
            SpotAnim.cache = Arrays.copyOf(SpotAnim.cache, GFX_SHOT + 1);
        spot(GFX_MUZZLE, MUZZLE_MODEL, ANIM_MUZZLE, 60);
        spot(GFX_SHOT, SHOT_MODEL, ANIM_SHOT, 60);
        return true;
    }

    /**
     * Copies entry 0 under the new id and clears its recolours. It then sets this model and
     * animation, a scale of 128 on each axis (1.0) and no rotation or lightness, and caches the
     * result.
     */
    private static void spot(int id, int model, int anim, int shadow) {
        SpotAnim g = SpotAnim.cache[0].copy(id);
        g.removeRecolors();
        g.setModelId(model);
        g.setAnimation(anim);
        g.setSizeXY(128);
        g.setSizeZ(128);
        g.rotation = 0;
        g.shadow = shadow;
        g.lightness = 0;
        g.cache();
    }

}
