/*
 * Builds a three-headed quadruped's animations procedurally and registers them with the animation
 * system. Each action is a list of keyed Pose objects holding per-bone angles in degrees, a root
 * offset, paw targets and a scale. sample() eases between the keys, solve() runs a planar two-bone
 * IK per leg, and frame() bakes each pose into one synthetic frame of transform labels laid out by
 * buildSkinList(). ensureRegistered() does nothing until Animation.anims and
 * FrameReader.animationlist exist. It then bakes every action into one frame file, registers each
 * animation id and the effects' clips, and keeps the result in a static flag. apply() puts the
 * stand and walk ids on an NPC definition.
 */
package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Three-headed hound NPC with synthetic animations. Every action is a set of
 * keyed poses (bone rotations, root offset, foot targets for the leg IK) that
 * is sampled, solved and baked into synthetic frames at registration.
 */
public final class CerberaxHound {

    public static final int NPC_ID = 14211;
    public static final int MODEL_ID = 140266;

    /**
     * Ids registered in registerAnimations(); ANIM_WALK also serves as the run animation in
     * apply().
     */
    public static final int ANIM_STAND = 30160, ANIM_WALK = 30161, ANIM_BITE = 30162,
                            ANIM_CLAW = 30163, ANIM_HIT = 30164, ANIM_BLOCK = 30165,
                            ANIM_HOWL = 30166, ANIM_LEAP_UP = 30167, ANIM_LEAP_DOWN = 30168,
                            ANIM_DEATH = 30169, ANIM_SPIT = 30180;

    /** animation ticks after attack start where each attack lands */
    public static final int BITE_IMPACT = 27, CLAW_IMPACT = 30,
                            SPIT_RELEASE = 24, HOWL_IMPACT = 60,
                            BLOCK_LENGTH = 150;

    /** leap_up: tick where the body is gone; leap_down: tick where it lands */
    public static final int LEAP_GONE = 60, LEAP_LAND = 24;
    /** last key tick of the death animation */
    private static final int DEATH_HOLD_UNTIL = 150;

    /** id of the synthetic frame file holding every baked frame */
    private static final int FRAME_FILE = 4993;

    /** rotation unit (2048 per full turn) to radians */
    private static final double UNIT_TO_RAD = Math.PI / 1024.0;

    // ---- bone indices ----
    private static final int ROOT = 0, PELVIS = 1, CHEST = 2,
            HEAD_L = 3, HEAD_M = 4, HEAD_R = 5,
            JAW_L = 6, JAW_M = 7, JAW_R = 8,
            FU_L = 9, FU_R = 10, FL_L = 11, FL_R = 12, FP_L = 13, FP_R = 14,
            HU_L = 15, HU_R = 16, HL_L = 17, HL_R = 18, HP_L = 19, HP_R = 20,
            BONES = 21;

    /**
     * Parent bone of each bone. Every parent has a smaller index than its child, so looping over
     * bones in index order (as frame() does) emits a parent's labels before any descendant's.
     */
    private static final int[] PARENT = new int[BONES];
    static {
        // The -1 ends every upward walk in isDescendant(), xform(), pivotWorld() and solveLeg().
        PARENT[ROOT] = -1;
        PARENT[PELVIS] = ROOT;
        PARENT[CHEST] = ROOT;
        PARENT[HEAD_L] = CHEST; PARENT[HEAD_M] = CHEST; PARENT[HEAD_R] = CHEST;
        PARENT[JAW_L] = HEAD_L; PARENT[JAW_M] = HEAD_M; PARENT[JAW_R] = HEAD_R;
        PARENT[FU_L] = CHEST; PARENT[FU_R] = CHEST;
        PARENT[FL_L] = FU_L; PARENT[FL_R] = FU_R;
        PARENT[FP_L] = FL_L; PARENT[FP_R] = FL_R;
        PARENT[HU_L] = PELVIS; PARENT[HU_R] = PELVIS;
        PARENT[HL_L] = HU_L; PARENT[HL_R] = HU_R;
        PARENT[HP_L] = HL_L; PARENT[HP_R] = HL_R;
    }

    /** rest pivot of each bone in model space */
    private static final double[][] PIVOT = {
            { 0, -150,   40 },   // root
            { 0, -240,   40 },   // pelvis
            { 0, -240,   40 },   // chest
            { -60, -310, -30 },  // head L  (yaw 45)
            { 0,   -290, -115 }, // head M
            { 60,  -310, -30 },  // head R  (yaw -45)
            { -100, -330, -100 }, // jaw L
            { 0,   -310, -212 }, // jaw M
            { 100, -330, -100 }, // jaw R
            { -120, -240, -60 }, // front-upper L
            { 120,  -240, -60 }, // front-upper R
            { -120, -140, -55 }, // front-lower L
            { 120,  -140, -55 }, // front-lower R
            { -128, -28,  -50 }, // front-paw L
            { 128,  -28,  -50 }, // front-paw R
            { -62,  -205,  170 }, // hind-upper L
            { 62,   -205,  170 }, // hind-upper R
            { -76,  -140,  205 }, // hind-lower L
            { 76,   -140,  205 }, // hind-lower R
            { -68,   -40,  292 }, // hind-paw L
            { 68,    -40,  292 }, // hind-paw R
    };

    /** yaw (degrees) of the local frame a bone rotates in; 0 = model axes */
    private static final double[] FRAME_YAW = new double[BONES];
    static {
        // Only the side heads and their jaws rotate in a yawed frame. Each such bone gets an
        // un-yaw and a re-yaw around its own rotation in rotateBone(), and four labels instead of
        // two in the label layout.
        FRAME_YAW[HEAD_L] = 45; FRAME_YAW[HEAD_R] = -45;
        FRAME_YAW[JAW_L] = 45; FRAME_YAW[JAW_R] = -45;
    }

    // Vertex-group labels owned directly by each bone.
    private static final int[] L_HAUNCH  = { 87, 90, 20, 91 };
    private static final int[] L_CHEST   = { 92, 93, 94, 96, 98, 99, 86, 53, 38 };
    private static final int[] L_HEAD_L  = { 10,11,13,14,15,16,17,18,19,21,22,23,24,25,26,27,29 };
    private static final int[] L_HEAD_M  = { 30,31,32,34,35,36,37,39,40,41,42,43,44,45,46,47, 95 };
    private static final int[] L_HEAD_R  = { 48,49,51,52,54,55,56,57,58,59,60,61,62,63,64,65,66 };
    private static final int[] L_JAW_L   = { 12 };
    private static final int[] L_JAW_M   = { 33 };
    private static final int[] L_JAW_R   = { 50 };
    private static final int[] L_FU_L    = { 9, 28, 74 };
    private static final int[] L_FU_R    = { 4, 67, 97 };
    private static final int[] L_FL_L    = { 6, 7, 8 };
    private static final int[] L_FL_R    = { 1, 2, 3 };
    private static final int[] L_FP_L    = { 5 };
    private static final int[] L_FP_R    = { 0 };
    private static final int[] L_HU_L    = { 72, 76 };
    private static final int[] L_HU_R    = { 81, 82, 83 };
    private static final int[] L_HL_L    = { 69, 71, 73, 75 };
    private static final int[] L_HL_R    = { 78, 80, 84, 85 };
    private static final int[] L_HP_L    = { 68, 70 };
    private static final int[] L_HP_R    = { 77, 79 };

    /**
     * Indexed by bone constant, so the rows must follow the order ROOT..HP_R; the root owns no
     * groups and the pelvis owns L_HAUNCH.
     */
    private static final int[][] OWN = new int[][] {
        {}, L_HAUNCH, L_CHEST, L_HEAD_L, L_HEAD_M, L_HEAD_R,
        L_JAW_L, L_JAW_M, L_JAW_R,
        L_FU_L, L_FU_R, L_FL_L, L_FL_R, L_FP_L, L_FP_R,
        L_HU_L, L_HU_R, L_HL_L, L_HL_R, L_HP_L, L_HP_R
    };

    /** a bone rotation carries the groups of the bone and all its descendants */
    private static final int[][] ROT_GROUP = new int[BONES][];
    static {
        // Gathers every label owned by b or any bone below it, in ascending bone order. Example:
        // FU_L collects OWN[FU_L], OWN[FL_L] and OWN[FP_L], giving {9, 28, 74, 6, 7, 8, 5}.
        // ROT_GROUP[ROOT] holds all labels, which is why the root translation and the scale use
        // it.
        for (int b = 0; b < BONES; b++) {
            List<Integer> all = new ArrayList<>();
            for (int d = 0; d < BONES; d++) {
                if (isDescendant(d, b)) {
                    for (int l : OWN[d]) all.add(l);
                }
            }
            ROT_GROUP[b] = new int[all.size()];
            for (int i = 0; i < all.size(); i++) ROT_GROUP[b][i] = all.get(i);
        }
    }

    private static boolean isDescendant(int node, int ancestor) {
        // Starts the walk at node itself, so a bone counts as its own descendant and its own
        // groups land in its ROT_GROUP.
        for (int a = node; a >= 0; a = PARENT[a]) if (a == ancestor) return true;
        return false;
    }

    // ---- four-leg IK (planar two-bone solve in y/z) -------------
    /** upper, lower, paw per leg; 0=FL 1=FR 2=HL 3=HR */
    private static final int LEG_FL = 0, LEG_FR = 1, LEG_HL = 2, LEG_HR = 3;
    /**
     * Rows are indexed by the LEG_* constants, which also index Pose.foot, Pose.curl, KNEE and
     * GAIT.
     */
    private static final int[][] LEG = {
        {FU_L,FL_L,FP_L}, {FU_R,FL_R,FP_R}, {HU_L,HL_L,HP_L}, {HU_R,HL_R,HP_R},
    };
    /** knee bend direction per leg: front +1, hind -1 */
    private static final int[] KNEE = { +1, +1, -1, -1 };

    // ===== pose ==============================================================

    private static final class Pose {
        /**
         * Per-bone angles in degrees. [0] turns about the x axis (nod), [1] about y (turn), [2]
         * about z (roll), matching how rotate() uses each component; units() converts them when a
         * frame is baked.
         */
        final double[][] rot = new double[BONES][3];
        /**
         * Root offset in model units, added to every point before the bone rotations. Rest paws
         * sit near y -28..-40 and heads near -300, so a positive dy lowers the body. Heads lie at
         * negative z, so a negative dz moves the body forward.
         */
        double dx, dy, dz;
        /**
         * Targets are offsets from each paw's rest pivot in model space and ignore the root
         * offset, so a planted paw stays put while the body moves. tuck() and reach() add p.dy
         * themselves to carry the paws along with the body.
         */
        final double[][] foot = new double[4][2];   // floating targets (dz, dy) [IK]
        final double[] curl = new double[4];        // paw curl, degrees [IK]
        /**
         * When false, solve() leaves the leg rotations alone; deathPoses() fills them in from the
         * last solved pose.
         */
        boolean ik = true;                          // false + scale = vanishing body
        double scale = 1.0;                         // uniform scale (vanish/appear)

        /**
         * Deep copy. The builders mutate a pose in place, so every keyed variant starts from
         * copy() to leave the base pose (often the shared neutral n) unchanged.
         */
        Pose copy() {
            Pose c = new Pose();
            for (int b = 0; b < BONES; b++) c.rot[b] = rot[b].clone();
            for (int l = 0; l < 4; l++) c.foot[l] = foot[l].clone();
            System.arraycopy(curl, 0, c.curl, 0, 4);
            c.dx = dx; c.dy = dy; c.dz = dz; c.ik = ik; c.scale = scale;
            return c;
        }
        /**
         * Each setter writes into this pose and returns it for chaining; none of them copies.
         */
        Pose chest(double n)      { rot[CHEST][0] = n; return this; }
        Pose chestTwist(double yaw, double roll) {
            rot[CHEST][1] = yaw; rot[CHEST][2] = roll; return this;
        }
        Pose haunch(double n)     { rot[PELVIS][0] = n; return this; }
        Pose head(int idx, double nod, double turn) {
            int b = HEAD_L + idx;
            rot[b][0] = nod; rot[b][1] = turn; return this;
        }
        /**
         * Sets the same nod on all three heads while keeping each head's current turn.
         */
        Pose heads(double nod)    { return head(0, nod, rot[HEAD_L][1])
                                          .head(1, nod, rot[HEAD_M][1])
                                          .head(2, nod, rot[HEAD_R][1]); }
        Pose jaw(int idx, double x) { rot[JAW_L + idx][0] = x; return this; }
        Pose jaws(double x)       { return jaw(0, x).jaw(1, x).jaw(2, x); }
        Pose root(double x, double y, double z) {
            dx = x; dy = y; dz = z; return this;
        }
        Pose foot(int leg, double dz, double dy) {
            foot[leg][0] = dz; foot[leg][1] = dy; return this;
        }
        Pose curl(int leg, double deg) { curl[leg] = deg; return this; }
    }

    /** neutral on-feet pose every action starts from and returns to */
    private static Pose neutral() {
        // Only the head nods (3) and the jaws (5) differ from zero; ik is on and scale is 1.
        Pose p = new Pose();
        return p.heads(3).jaws(5);
    }

    /**
     * Linear blend at the weight t that sample() has already eased. Angles blend as plain numbers
     * with no wrap-around, so going from 170 to -170 passes through 0.
     */
    private static Pose lerp(Pose a, Pose b, double t) {
        Pose r = new Pose();
        for (int n = 0; n < BONES; n++)
            for (int k = 0; k < 3; k++)
                r.rot[n][k] = a.rot[n][k] + (b.rot[n][k] - a.rot[n][k]) * t;
        for (int l = 0; l < 4; l++) {
            for (int k = 0; k < 2; k++)
                r.foot[l][k] = a.foot[l][k] + (b.foot[l][k] - a.foot[l][k]) * t;
            r.curl[l] = a.curl[l] + (b.curl[l] - a.curl[l]) * t;
        }
        r.dx = a.dx + (b.dx - a.dx) * t;
        r.dy = a.dy + (b.dy - a.dy) * t;
        r.dz = a.dz + (b.dz - a.dz) * t;
        r.scale = a.scale + (b.scale - a.scale) * t;
        r.ik = b.ik;   // mode cuts over when entering the later pose
        return r;
    }

    private static final class Key {
        final int t; final Pose pose; final boolean snap;
        Key(int t, Pose pose) { this(t, pose, false); }
        Key(int t, Pose pose, boolean snap) {
            this.t = t; this.pose = pose; this.snap = snap;
        }
    }

    /** expand keys to one pose per step ticks, smoothstep-eased between keys
     *  (quadratic ease-in towards snap keys) */
    private static List<Pose> sample(Key[] keys, int delay) {
        // Produces one pose every delay ticks, from tick 0 up to and including the last key tick.
        // Keys must be in ascending tick order, with at least two of them. With delay 2 and a last
        // key at 60 (bite), that gives 31 poses.
        List<Pose> out = new ArrayList<>();
        int end = keys[keys.length - 1].t;
        for (int t = 0; t <= end; t += delay) {
            // Picks the segment [i, i+1]. i advances past keys whose tick is below t but stops at
            // the last pair, so a tick equal to a key ends the earlier segment at u = 1.
            int i = 0;
            while (i + 2 < keys.length && t > keys[i + 1].t) i++;
            Key a = keys[i], b = keys[i + 1];
            // Equal key ticks give u = 1 instead of dividing by zero; the clamp keeps u in [0, 1].
            double u = (b.t == a.t) ? 1 : Math.min(1, Math.max(0, (t - a.t) / (double)(b.t - a.t)));
            // Trace for bite at t = 16: the segment is 14 -> 22 and u = 2/8 = 0.25. The lunge key
            // is a snap key, so u becomes 0.0625; smoothstep would have given 0.15625.
            u = b.snap ? u * u : u * u * (3 - 2 * u);
            out.add(lerp(a.pose, b.pose, u));
        }
        return out;
    }

    /** deterministic pseudo-random value in [-1, 1] for a tick and seed */
    private static double jitter(int step, int seed) {
        // Hash of step and seed. The same pair yields the same value, so the trembles baked into
        // block, howl and death come out identical on every registration.
        int h = step * 73856093 ^ seed * 19349663;
        h ^= h >>> 13; h *= 0x5bd1e995; h ^= h >>> 15;
        // The low 16 bits span 0..65535; dividing by 32767.5 maps them to 0..2, and subtracting 1
        // gives [-1, 1].
        return ((h & 0xFFFF) / 32767.5) - 1.0;
    }

    // ===== solver ================================

    private static int units(double deg) {
        // Rounds to 2048 units per turn and masks to 0..2047, so negatives wrap: 45 deg gives 256,
        // and -45 deg gives -256, which becomes 1792.
        return ((int) Math.round(deg * 2048.0 / 360.0)) & 0x7FF;
    }
    private static int[] unitsOf(double[] deg) {
        return new int[] { units(deg[0]), units(deg[1]), units(deg[2]) };
    }

    /** rotates pt about pv by u (rotation units): z first, then x, then y */
    private static double[] rotate(double[] pt, double[] pv, int[] u) {
        // Works relative to the pivot and adds it back at the end; pt itself is not modified, and
        // zero components are skipped.
        double x = pt[0] - pv[0];
        double y = pt[1] - pv[1];
        double z = pt[2] - pv[2];
        if (u[2] != 0) {
            double s = Math.sin(u[2] * UNIT_TO_RAD);
            double c = Math.cos(u[2] * UNIT_TO_RAD);
            double nx = y * s + x * c;
            double ny = y * c - x * s;
            x = nx;
            y = ny;
        }
        // The x-axis turn moves points within the y/z plane, the same plane solveLeg() works in,
        // which is why the IK writes only rot[...][0].
        if (u[0] != 0) {
            double s = Math.sin(u[0] * UNIT_TO_RAD);
            double c = Math.cos(u[0] * UNIT_TO_RAD);
            double ny = y * c - z * s;
            double nz = y * s + z * c;
            y = ny;
            z = nz;
        }
        if (u[1] != 0) {
            double s = Math.sin(u[1] * UNIT_TO_RAD);
            double c = Math.cos(u[1] * UNIT_TO_RAD);
            double nx = z * s + x * c;
            double nz = z * c - x * s;
            x = nx;
            z = nz;
        }
        return new double[] { x + pv[0], y + pv[1], z + pv[2] };
    }

    /** applies a bone's rotation, inside its yawed local frame if it has one */
    private static double[] rotateBone(Pose p, int bone, double[] pt,
                                       double[] piv) {
        // A yawed bone is turned into its local frame, rotated, then turned back, so a side head
        // nods about its own 45-degree-yawed x axis instead of the model's.
        if (FRAME_YAW[bone] != 0) {
            int[] pre = new int[3];
            pre[1] = units(-FRAME_YAW[bone]);
            pt = rotate(pt, piv, pre);
        }
        pt = rotate(pt, piv, unitsOf(p.rot[bone]));
        if (FRAME_YAW[bone] != 0) {
            int[] post = new int[3];
            post[1] = units(FRAME_YAW[bone]);
            pt = rotate(pt, piv, post);
        }
        return pt;
    }

    /** transforms a rest-space point through the root offset and the bone chain */
    private static double[] xform(Pose p, int bone, double[] pt) {
        // Applies the root offset first, then every rotation from the root down to bone, each
        // about that bone's posed pivot. frame() lays out its labels in the same order: root
        // translation, then a pivot and rotations for each bone.
        double[] cur = { pt[0] + p.dx, pt[1] + p.dy, pt[2] + p.dz };
        int[] chain = new int[BONES];
        int n = 0;
        // Collects bone and its ancestors, child first; the loop below applies them root first.
        for (int b = bone; b >= 0; b = PARENT[b]) chain[n++] = b;
        for (int i = n - 1; i >= 0; i--) {
            cur = rotateBone(p, chain[i], cur, pivotWorld(p, chain[i]));
        }
        return cur;
    }

    /**
     * Posed pivot position. The root's is its rest pivot plus the offset; any other bone's is its
     * rest pivot carried through the parent's chain. xform() and pivotWorld() call each other, and
     * the recursion ends at the root.
     */
    private static double[] pivotWorld(Pose p, int bone) {
        if (PARENT[bone] < 0) {
            return new double[] { PIVOT[bone][0] + p.dx, PIVOT[bone][1] + p.dy, PIVOT[bone][2] + p.dz };
        }
        return xform(p, PARENT[bone], PIVOT[bone]);
    }

    /**
     * Angle in degrees measured from +y toward +z: ang(1, 0) = 0 and ang(0, 1) = 90.
     */
    private static double ang(double y, double z) {
        return Math.toDegrees(Math.atan2(z, y));
    }

    /** two-bone IK in the y/z plane: places the paw at its foot target */
    private static void solveLeg(Pose p, int leg) {
        int up = LEG[leg][0];
        int lo = LEG[leg][1];
        int paw = LEG[leg][2];
        for (int b : LEG[leg]) p.rot[b][0] = 0;
        // Sums the x rotations of the bones above the leg (chest or pelvis, plus root). Rotations
        // along the chain add up, so subtracting this sum leaves the thigh's total pitch at
        // thetaUp.
        double ancestors = 0;
        for (int b = PARENT[up]; b >= 0; b = PARENT[b]) ancestors += p.rot[b][0];
        // Hip position after the ancestors' posing and the root offset.
        double[] p0 = pivotWorld(p, up);
        // The target is the rest paw pivot plus the foot offset, in y/z only; the solve ignores x.
        double ty = PIVOT[paw][1] + p.foot[leg][1];
        double tz = PIVOT[paw][2] + p.foot[leg][0];
        // Segment lengths come from the rest pivots in the y/z plane. For a front leg, l1 =
        // hypot(100, 5) = 100.1 and l2 = hypot(112, 5) = 112.1.
        double l1 = Math.hypot(PIVOT[lo][1] - PIVOT[up][1], PIVOT[lo][2] - PIVOT[up][2]);
        double l2 = Math.hypot(PIVOT[paw][1] - PIVOT[lo][1], PIVOT[paw][2] - PIVOT[lo][2]);
        double dy = ty - p0[1];
        double dz = tz - p0[2];
        // Clamps the hip-to-target distance to a reachable triangle. Front leg at rest: hip (-240,
        // -60), target (-28, -50), distance 212.24. That exceeds l1 + l2 - 0.5 = 211.74, so d =
        // 211.74 and the knee keeps a slight bend. A target out of reach straightens the leg
        // toward it.
        double d = Math.max(Math.abs(l1 - l2) + 1.0, Math.min(l1 + l2 - 0.5, Math.hypot(dy, dz)));
        // The law of cosines gives the angle at the hip between the thigh and the hip-to-target
        // line; the clamp on the acos argument keeps it defined despite rounding.
        double cosA = (l1 * l1 + d * d - l2 * l2) / (2.0 * l1 * d);
        double a = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosA))));
        // KNEE picks the side of that line the knee falls on: front legs add a, hind legs subtract
        // it.
        double upAng = ang(dy, dz) + KNEE[leg] * a;
        // Knee position, found by stepping l1 from the hip along upAng; the shin then points from
        // the knee straight at the target.
        double ky = p0[1] + l1 * Math.cos(Math.toRadians(upAng));
        double kz = p0[2] + l1 * Math.sin(Math.toRadians(upAng));
        double loAng = ang(ty - ky, tz - kz);
        // Rest directions of thigh and shin; the solved angles are stored as turns away from
        // these.
        double restUp = ang(PIVOT[lo][1] - PIVOT[up][1], PIVOT[lo][2] - PIVOT[up][2]);
        double restLo = ang(PIVOT[paw][1] - PIVOT[lo][1], PIVOT[paw][2] - PIVOT[lo][2]);
        double thetaUp = wrap(upAng - restUp);
        double thetaLo = wrap(loAng - restLo);
        // Local rotations chain so the absolute pitches are thetaUp for the thigh, thetaLo for the
        // shin and curl for the paw. ancestors + (thetaUp - ancestors) = thetaUp, then adding
        // (thetaLo - thetaUp) gives thetaLo, then adding (curl - thetaLo) gives curl.
        p.rot[up][0] = thetaUp - ancestors;
        p.rot[lo][0] = thetaLo - thetaUp;
        p.rot[paw][0] = p.curl[leg] - thetaLo;
    }

    /**
     * Brings an angle into [-180, 180] by whole turns.
     */
    private static double wrap(double deg) {
        while (deg > 180) deg -= 360;
        while (deg < -180) deg += 360;
        return deg;
    }

    /** solves the leg IK in place (if enabled) and returns the same pose */
    private static Pose solve(Pose p) {
        // Mutates the pose it is given. frame() calls this on each sampled pose, so a caller that
        // needs the unsolved pose must pass a copy.
        if (p.ik) {
            for (int l = 0; l < 4; l++) solveLeg(p, l);
        }
        return p;
    }

    // ===== label layout ======================================================

    private static final int LBL_ROOT = 0;
    /** per bone: pivot label, then one rotation label, or three
     *  (un-yaw, rotate, re-yaw) if it has a local frame */
    private static final int[] LBL_BONE = new int[BONES];
    /**
     * Label 0 is the root translation, and bone labels start at 1. 17 bones take 2 labels and the
     * 4 yawed ones take 4, so the bones use labels 1..50, the scale pivot is 51, the scale is 52,
     * and LABEL_COUNT is 53.
     */
    private static final int LBL_SCALE_PIVOT, LBL_SCALE, LABEL_COUNT;
    static {
        int next = 1;
        for (int b = 0; b < BONES; b++) {
            LBL_BONE[b] = next;
            next += FRAME_YAW[b] != 0 ? 4 : 2;
        }
        LBL_SCALE_PIVOT = next++;
        LBL_SCALE = next++;
        LABEL_COUNT = next;
    }

    /**
     * Builds the transform table that frame() writes into. In frame(), op 1 on the root label
     * carries the offset, op 0 labels carry pivots and hold no groups, op 2 labels rotate a bone's
     * ROT_GROUP, and op 3 scales every group. The slot order here must match frame() exactly.
     */
    private static SkinList buildSkinList() {
        int[] op = new int[LABEL_COUNT];
        int[][] g = new int[LABEL_COUNT][];
        op[LBL_ROOT] = 1; g[LBL_ROOT] = ROT_GROUP[ROOT].clone();
        for (int b = 0; b < BONES; b++) {
            int l = LBL_BONE[b];
            op[l] = 0; g[l] = new int[0];            // pivot (no groups)
            int rots = FRAME_YAW[b] != 0 ? 3 : 1;
            for (int k = 1; k <= rots; k++) {
                // Un-yaw, rotate and re-yaw all move the same groups, so the three turns compose
                // on the same vertices.
                op[l + k] = 2; g[l + k] = ROT_GROUP[b].clone();
            }
        }
        op[LBL_SCALE_PIVOT] = 0; g[LBL_SCALE_PIVOT] = new int[0];
        // ROT_GROUP[ROOT] holds every label, so the whole body scales about the scale pivot.
        op[LBL_SCALE] = 3; g[LBL_SCALE] = ROT_GROUP[ROOT].clone();
        return new SkinList(op, g);
    }

    /** bake one pose into a synthetic frame */
    private static FrameReader frame(SkinList sl, Pose p, int delay) {
        // Solving here mutates the caller's pose; each baked frame carries IK leg rotations unless
        // ik is off.
        p = solve(p);
        // All LABEL_COUNT slots are filled below; i ends at the last index, 52.
        int[] lab = new int[LABEL_COUNT], x = new int[LABEL_COUNT],
              y = new int[LABEL_COUNT], z = new int[LABEL_COUNT];
        int i = 0;
        lab[i] = LBL_ROOT; x[i] = (int) Math.round(p.dx);
        y[i] = (int) Math.round(p.dy); z[i] = (int) Math.round(p.dz); i++;
        for (int b = 0; b < BONES; b++) {
            // Uses the posed pivot position, rounded, not the rest one.
            double[] piv = pivotWorld(p, b);
            int l = LBL_BONE[b];
            lab[i] = l++; x[i] = (int) Math.round(piv[0]);
            y[i] = (int) Math.round(piv[1]); z[i] = (int) Math.round(piv[2]); i++;
            // Un-yaw slot: only y is set, and x and z stay 0 from the array initialisation.
            if (FRAME_YAW[b] != 0) {
                lab[i] = l++; y[i] = units(-FRAME_YAW[b]); i++;
            }
            int[] u = unitsOf(p.rot[b]);
            lab[i] = l++; x[i] = u[0]; y[i] = u[1]; z[i] = u[2]; i++;
            if (FRAME_YAW[b] != 0) {
                lab[i] = l; y[i] = units(FRAME_YAW[b]); i++;
            }
        }
        // The scale pivot follows the root offset in x and z; 40 matches PIVOT[ROOT][2], and y is
        // 0.
        lab[i] = LBL_SCALE_PIVOT; x[i] = (int) Math.round(p.dx); y[i] = 0;
        z[i] = (int) Math.round(40 + p.dz); i++;
        // 128 stands for scale 1.0: a scale of 0.55 gives round(70.4) = 70.
        int s = (int) Math.round(128 * p.scale);
        lab[i] = LBL_SCALE; x[i] = s; y[i] = s; z[i] = s;
        // registerAnimations() passes a delay of 2, the same step sample() uses, so one frame
        // covers one sampled step.
        return FrameReader.createSynthetic(sl, lab, x, y, z, delay);
    }

    // ===== action keyframes ==================================================
    // Each action is a list of keyed poses built from neutral() plus deltas.

    /** per-leg phase offset in the walk cycle: FL, FR, HL, HR */
    private static final double[] GAIT = { 0.25, 0.75, 0.0, 0.5 };

    /** sampling step in animation ticks */
    private static final int STEP = 2;

    private static List<Pose> standPoses() {
        // slow idle breathing on top of the neutral pose
        List<Pose> r = new ArrayList<>();
        // 45 steps at phase 2*pi*i/45. i = 45 would equal i = 0 and is left out, so the loop
        // repeats without a seam.
        int n = 45;
        for (int i = 0; i < n; i++) {
            double ph = 2 * Math.PI * i / n;
            Pose p = neutral();
            p.chest(1.2 * Math.sin(ph)).haunch(-0.6 * Math.sin(ph));
            p.dy = 2.5 * Math.sin(ph);
            // each head and jaw moves on its own phase
            p.head(0, 3 + 4 * Math.sin(2 * ph + 1.0), -6 + 10 * Math.sin(ph + 0.4));
            p.head(1, 2 + 3 * Math.sin(ph + 2.0), 5 * Math.sin(2 * ph + 2.5));
            p.head(2, 4 + 4 * Math.sin(2 * ph + 3.1), 6 - 10 * Math.sin(ph + 1.9));
            // 0.5 + 0.5 * sin maps to [0, 1], so this jaw opens between 6 and 11 degrees, three
            // times per cycle.
            p.jaw(0, 6 + 5 * (0.5 + 0.5 * Math.sin(3 * ph)));
            p.jaw(1, 4 + 4 * (0.5 + 0.5 * Math.sin(3 * ph + 2.1)));
            p.jaw(2, 6 + 5 * (0.5 + 0.5 * Math.sin(3 * ph + 4.2)));
            r.add(p);
        }
        return r;
    }

    private static List<Pose> walkPoses() {
        // each leg spends `duty` of the cycle planted, sliding back under the
        // body, and the rest swinging forward, offset by its GAIT phase
        List<Pose> r = new ArrayList<>();
        // 30 poses per cycle; the stride length scales with duty: 256 * 0.62 = 158.72.
        int n = 30;
        double duty = 0.62;
        double stride = 256 * duty;
        for (int i = 0; i < n; i++) {
            double t = i / (double) n;
            double ph = 2 * Math.PI * t;
            Pose p = neutral();
            for (int l = 0; l < 4; l++) {
                // Each leg's place in the cycle. GAIT sets the legs a quarter cycle apart, in the
                // order HL, FL, HR, FR.
                double u = (t + GAIT[l]) % 1.0;
                if (u < duty) {
                    // Stance: dz slides linearly from -79.36 (forward) to +79.36 (back). FL at t =
                    // 0 has u = 0.25, so dz = -79.36 + 158.72 * 0.25 / 0.62 = -15.36.
                    p.foot(l, -stride / 2 + stride * (u / duty), 0);
                } else {
                    // Swing: w runs 0..1 over the remaining 38% of the cycle. Smoothstep e brings
                    // the paw forward again, and sin(pi * w) lifts it (negative dy is up), with
                    // the peak mid-swing.
                    double w = (u - duty) / (1 - duty);
                    double e = w * w * (3 - 2 * w);
                    p.foot(l, stride / 2 - stride * e,
                            -(l < 2 ? 46 : 38) * Math.sin(Math.PI * w)); // fronts lift higher
                    // curl the paw through the swing
                    p.curl(l, (l < 2 ? 30 : -25) * Math.sin(Math.PI * w));
                }
            }
            // body bob, four times per cycle
            p.dy = -3 + 3 * Math.cos(2 * ph * 2);
            // The bob dy ranges from -6 to 0, so the body only rises from rest; chest pitch cycles
            // twice and the sway once per stride.
            p.chest(1.5 * Math.sin(2 * ph)).chestTwist(2.5 * Math.sin(ph),
                    2 * Math.sin(ph));                 // torso sway
            p.head(0, 5 + 3 * Math.sin(2 * ph + 0.5), -4);
            p.head(1, 4 + 3 * Math.sin(2 * ph + 1.2), 0);
            p.head(2, 5 + 3 * Math.sin(2 * ph + 1.9), 4);
            r.add(p);
        }
        return r;
    }

    private static List<Pose> bitePoses() {
        // coil -> lunge -> jaws snap shut -> recover
        Pose n = neutral();
        // Positive dy lowers the body and positive dz draws it back, so the coil crouches and
        // pulls back before the lunge moves it forward to dz -58.
        Pose coil = n.copy().root(0, 10, 26).chest(-6).haunch(-3)
                .heads(-20).jaws(28);
        coil.head(0, -20, -8).head(2, -20, 8);
        Pose lunge = n.copy().root(0, 14, -58).chest(7).haunch(2)
                .heads(16).jaws(42);
        lunge.head(0, 16, -14).head(2, 16, 14);
        Pose snap = lunge.copy().root(0, 16, -66).chest(9).heads(22).jaws(0);
        snap.head(0, 22, -14).head(2, 22, 14);
        // The jaws close one by one: the middle at 24, the left at BITE_IMPACT 27, and all three
        // at 30 in snap. The snap keys ease in quadratically, so the lunge and the strike land
        // hard.
        return sample(new Key[] {
            new Key(0, n.copy()),
            new Key(14, coil),
            new Key(22, lunge, true),
            new Key(24, lunge.copy().jaw(1, 0)),
            new Key(BITE_IMPACT, lunge.copy().jaw(1, 0).jaw(0, 0), true),
            new Key(30, snap),
            new Key(42, snap.copy().root(0, 8, -30).jaws(14)),
            new Key(60, n.copy()),
        }, 2);
    }

    private static List<Pose> clawPoses() {
        // front-right reaches up and back, then sweeps once through the target
        Pose n = neutral();
        Pose raise = n.copy().root(0, -8, 18).chest(-10).haunch(-4)
                .chestTwist(-8, -3).heads(-10).jaws(22);
        // Foot targets are offsets from the rest paw. The front-right paw goes 130 forward and 190
        // up while curling, and the front-left shifts 6 back.
        raise.foot(LEG_FR, -130, -190).curl(LEG_FR, 50).foot(LEG_FL, +6, 0);
        Pose rake = n.copy().root(0, 12, -34).chest(8).haunch(2)
                .chestTwist(10, 3).heads(12).jaws(36);
        rake.foot(LEG_FR, -150, -4).curl(LEG_FR, -10);
        Pose follow = rake.copy().chestTwist(14, 4).foot(LEG_FR, -120, 0).jaws(18);
        // Ends with the neutral pose at tick 66: 34 frames at step 2.
        return sample(new Key[] {
            new Key(0, n.copy()),
            new Key(10, n.copy().chest(-4).foot(LEG_FR, -40, -80)),
            new Key(20, raise),
            new Key(CLAW_IMPACT, rake, true),
            new Key(40, follow),
            new Key(52, n.copy().root(0, 4, -10).foot(LEG_FR, -60, 0)),
            new Key(66, n.copy()),
        }, 2);
    }

    private static List<Pose> hitPoses() {
        Pose n = neutral();
        // Pushed back 14 and up 2 with the jaws shut. The 5-tick snap key makes the jolt abrupt
        // and the smoothstep back by 20 slower, 11 frames in all.
        Pose jolt = n.copy().root(0, -2, 14).chest(-5).heads(-12).jaws(0);
        jolt.head(0, -12, -10).head(2, -12, 10);
        return sample(new Key[] {
            new Key(0, n.copy()),
            new Key(5, jolt, true),
            new Key(20, n.copy()),
        }, 2);
    }

    private static Pose bracePose() {
        // Body lowered 26 and drawn back 16. Foot targets ignore the root offset, so the IK bends
        // all four legs into a crouch.
        Pose b = neutral().root(0, 26, 16).chest(-8).haunch(-4).jaws(20);
        return b.head(0, -24, 16).head(1, -28, 0).head(2, -24, -16);
    }

    private static List<Pose> blockPoses() {
        Pose n = neutral();
        Pose g = bracePose();
        List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(14, g));
        // Hold keys every 8 ticks from 22 to 126 (14 keys), each with its own jitter seeds so the
        // parts tremble out of step; the final key at 150 equals BLOCK_LENGTH.
        for (int t = 22; t <= 126; t += 8) {
            Pose hold = g.copy().chest(-8 + 1.2 * jitter(t, 1))
                    .root(0, 26 + 2 * jitter(t, 2), 16);
            // braced heads and jaws tremble while holding
            hold.head(0, -24 + 3 * jitter(t, 3), 16).head(1, -28 + 3 * jitter(t, 4), 0)
                .head(2, -24 + 3 * jitter(t, 5), -16);
            hold.jaw(0, 20 + 6 * jitter(t, 6)).jaw(1, 20 + 6 * jitter(t, 7))
                .jaw(2, 20 + 6 * jitter(t, 8));
            keys.add(new Key(t, hold));
        }
        keys.add(new Key(150, n.copy()));
        return sample(keys.toArray(new Key[0]), 2);
    }

    private static List<Pose> howlPoses() {
        Pose n = neutral();
        Pose gather = n.copy().root(0, 22, 10).chest(6).haunch(-3)
                .heads(18).jaws(4);              // heads tuck before the rear
        gather.head(0, 18, -6).head(2, 18, 6);
        Pose rear = n.copy().root(0, -10, 10).chest(-12).haunch(-5).jaws(22);
        rear.head(0, -48, 14).head(1, -56, 0).head(2, -48, -14);
        Pose howl = rear.copy().root(0, -14, 6).chest(-14).jaws(46);
        howl.head(0, -60, 18).head(1, -66, 0).head(2, -60, -18);
        List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(24, gather));
        // Keys at 30, 35 and 40 shiver the tucked pose before the rear at 52.
        for (int t = 30; t <= 40; t += 5) {
            keys.add(new Key(t, gather.copy().chest(6 + jitter(t, 1))
                    .heads(18 + 2 * jitter(t, 2))));
        }
        keys.add(new Key(52, rear));
        keys.add(new Key(HOWL_IMPACT, howl, true));
        // Six shake keys from 66 to 96 follow the HOWL_IMPACT snap, then a 24-tick return to
        // neutral ends at 120.
        for (int t = 66; t <= 96; t += 6) {
            Pose h = howl.copy().chest(-14 + 1.5 * jitter(t, 3))
                    .root(0, -14 + 2 * jitter(t, 4), 6);
            // sustained shake while the heads howl
            h.head(0, -60 + 3 * jitter(t, 5), 18).head(1, -66 + 3 * jitter(t, 6), 0)
                    .head(2, -60 + 3 * jitter(t, 7), -18);
            keys.add(new Key(t, h));
        }
        keys.add(new Key(120, n.copy()));
        return sample(keys.toArray(new Key[0]), 2);
    }

    private static List<Pose> leapUpPoses() {
        // crouch -> spring -> rise out of sight with the legs tucked -> hold
        Pose n = neutral();
        // dy +46 crouches, -70 springs up, and -1600 carries the body far above; the spring and
        // gone keys are both snap keys.
        Pose crouch = n.copy().root(0, 46, 12).chest(6).haunch(-6).heads(10).jaws(10);
        Pose spring = n.copy().root(0, -70, -10).chest(-14).heads(-10).jaws(30);
        // tuck() reads p.dy, so it must run after root() sets the offset.
        tuck(spring, 0.40);
        Pose gone = n.copy().root(0, -1600, -40).chest(-20).heads(-20).jaws(36);
        tuck(gone, 1.0);
        return sample(new Key[] {
            new Key(0, n.copy()),
            new Key(18, crouch),
            new Key(26, spring, true),
            new Key(54, gone, true),
            new Key(90, gone.copy()),
        }, 2);
    }

    /** fold the limbs up under the belly, scaled by t */
    private static void tuck(Pose p, double t) {
        // Worked values for spring (dy -70, t 0.4): front paws go to dz -16, dy -70 - 28 = -98 and
        // curl 16; hind paws go to dz 12, dy -94 and curl -12.
        for (int l = 0; l < 4; l++) {
            double tight = (l < 2 ? 70 : 60) * t;
            // Adding p.dy makes the paws follow the body, then tight lifts them above their rest
            // height relative to it.
            p.foot(l, l < 2 ? -40 * t : 30 * t, p.dy - tight);
            p.curl(l, (l < 2 ? 40 : -30) * t);
        }
    }

    private static List<Pose> leapDownPoses() {
        // fall from out of sight -> slam down -> settle
        Pose n = neutral();
        // Starts 1300 up with the legs reached out. The fall to -120 at 20 and the slam at
        // LEAP_LAND 24 are snap keys, so the body speeds into the landing.
        Pose high = n.copy().root(0, -1300, 0).chest(-12).heads(-14).jaws(40);
        reach(high);
        Pose low = n.copy().root(0, -120, 0).chest(-8).heads(-4).jaws(44);
        reach(low);
        // dy 42 drops the body below rest on impact, while the front paws plant 50 ahead.
        Pose slam = n.copy().root(0, 42, -12).chest(10).haunch(-4).heads(18).jaws(20);
        slam.foot(LEG_FL, -50, 0).foot(LEG_FR, -50, 0).curl(LEG_FL, -12).curl(LEG_FR, -12);
        Pose settle = n.copy().root(0, 20, -6).chest(5).heads(8).jaws(26);
        settle.foot(LEG_FL, -50, 0).foot(LEG_FR, -50, 0);
        return sample(new Key[] {
            new Key(0, high),
            new Key(20, low, true),
            new Key(LEAP_LAND, slam, true),
            new Key(34, settle),
            new Key(46, n.copy().foot(LEG_FL, -30, 0).foot(LEG_FR, -30, 0)),
            new Key(64, n.copy()),
        }, 2);
    }

    /** stretch the legs out for the fall */
    private static void reach(Pose p) {
        // Like tuck(), the targets include p.dy, so the legs keep their stretch at any height.
        // Relative to the body, the fronts go 120 forward and 60 higher than at rest, and the
        // hinds 50 back and 20 higher.
        p.foot(LEG_FL, -120, p.dy - 60).foot(LEG_FR, -120, p.dy - 60)
         .curl(LEG_FL, -20).curl(LEG_FR, -20);
        p.foot(LEG_HL, 50, p.dy - 20).foot(LEG_HR, 50, p.dy - 20)
         .curl(LEG_HL, -20).curl(LEG_HR, -20);
    }

    /** middle head draws back, spits at the release tick, holds, settles */
    private static List<Pose> spitPoses() {
        Pose n = neutral();
        // Only the middle head draws back and opens its jaw to 22; the side heads turn aside by
        // 14.
        Pose draw = n.copy().root(0, 4, 12).chest(-5).jaws(18)
                .head(1, -26, 0).jaw(1, 22);
        draw.head(0, -6, 14).head(2, -6, -14);
        Pose spit = n.copy().root(0, 8, -18).chest(4).jaws(20)
                .head(1, 14, 0).jaw(1, 44);
        spit.head(0, 6, 18).head(2, 6, -18);
        // The release is a snap key at SPIT_RELEASE; the aim holds until 34 and eases home by 54.
        return sample(new Key[] {
            new Key(0, n.copy()),
            new Key(16, draw),
            new Key(SPIT_RELEASE, spit, true),
            new Key(34, spit.copy().head(1, 8, 0).jaw(1, 30)), // held aim
            new Key(54, n.copy()),
        }, 2);
    }

    private static List<Pose> deathPoses() {
        Pose n = neutral();
        // Key order: roar snap at 18, tremolo at 24, 31 and 38, buckle at 56 and down at 76 as
        // snap keys, settled at 86, then the vanish from 100 to 130 and a hold until
        // DEATH_HOLD_UNTIL.
        Pose roar = n.copy().root(0, -6, 8).chest(-12).jaws(46);
        roar.head(0, -50, 16).head(1, -56, 0).head(2, -50, -16);
        List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(18, roar, true));
        for (int t = 24; t <= 38; t += 7) {      // death-roar tremolo
            Pose h = roar.copy().chest(-12 + 2 * jitter(t, 1));
            h.head(0, -50 + 5 * jitter(t, 2), 16).head(1, -56 + 5 * jitter(t, 3), 0)
             .head(2, -50 + 5 * jitter(t, 4), -16);
            keys.add(new Key(t, h));
        }
        // buckle: fold down onto the haunches
        Pose buckle = n.copy().root(0, 60, 6).chest(4).haunch(-4).jaws(20);
        // dy 60 and then 128 lower the body; with IK still on, the legs fold to keep the paws at
        // their rest spots.
        buckle.head(0, 14, 10).head(1, 10, 0).head(2, 14, -10);
        keys.add(new Key(56, buckle, true));
        Pose down = n.copy().root(0, 128, 10).chest(3).haunch(-2).jaws(14);
        down.head(0, 34, 22).head(1, 30, 0).head(2, 34, -22);
        keys.add(new Key(76, down, true));
        Pose last = down.copy().root(0, 122, 10).jaws(8);
        keys.add(new Key(86, last));             // settled lie, held
        // vanishing body: IK off, body sinks and shrinks
        Pose gone = down.copy().root(0, 300, 10);
        // With ik off the legs are not solved while the body sinks to dy 300 and shrinks to 0.55.
        gone.scale = 0.55; gone.ik = false;
        // Same as down but with ik off. lerp takes ik from the later key, so samples from tick 88
        // on (segment 86 -> 100) already have IK off.
        Pose sinking = down.copy(); sinking.ik = false;
        keys.add(new Key(100, sinking));
        keys.add(new Key(130, gone, true));
        keys.add(new Key(DEATH_HOLD_UNTIL, gone.copy()));
        List<Pose> poses = sample(keys.toArray(new Key[0]), 2);
        // once IK is switched off, keep the last solved leg rotations
        Pose lastSolved = null;
        // Poses arrive in tick order, so lastSolved is the latest IK pose, tick 86 here; its leg
        // rotations are copied into every pose from 88 to 150. Solving a copy keeps the sampled
        // pose unsolved until frame() solves it.
        for (Pose p : poses) {
            if (p.ik) {
                lastSolved = solve(p.copy());
            } else if (lastSolved != null) {
                for (int l = 0; l < 4; l++)
                    for (int b : LEG[l]) p.rot[b] = lastSolved.rot[b].clone();
            }
        }
        return poses;
    }

    private static int[] append(List<FrameReader> all, SkinList sl,
                                List<Pose> poses, int delay) {
        // The frame id packs the file id into the high bits and the frame's index in the combined
        // list into the low 16 bits. Indices keep counting across calls: stand takes 0..44, walk
        // 45..74, bite 75..105.
        int[] ids = new int[poses.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (FRAME_FILE << 16) | all.size();
            all.add(frame(sl, poses.get(i), delay));
        }
        return ids;
    }

    private static boolean reg(int id, int[] frames, int delay, int loop, int prio) {
        // Every frame gets the same delay; the result is whatever Animation.registerCustom
        // reports.
        int[] d = new int[frames.length];
        Arrays.fill(d, delay);
        return Animation.registerCustom(id, frames, d, loop, prio);
    }

    // ===== registration ======================================================

    private CerberaxHound() {}

    /** registers the animations if needed and sets the NPC's stand/walk/run anims */
    public static void apply(NPCDef npc) {
        // Sets the ids even when registration is deferred because the tables are not loaded yet.
        ensureRegistered();
        npc.standAnim = ANIM_STAND;
        npc.walkAnim = ANIM_WALK;
        // Running reuses the walk cycle.
        npc.runAnim = ANIM_WALK;
    }

    /**
     * Guarded by the class lock of ensureRegistered(). It stays false after a failed attempt, so
     * the next call rebuilds and retries everything.
     */
    private static boolean registered;

    /**
     * Registers the synthetic frames and animations once, as soon as the
     * animation and frame tables are loaded.
     */
    public static synchronized void ensureRegistered() {
        // Spot anims are retried on each call until the spot-anim cache exists.
        if (registered && !CerberaxEffects.spotAnimsRegistered) CerberaxEffects.registerSpotAnims();
        // Returns early once done, and until Animation.anims and FrameReader.animationlist both
        // exist.
        if (registered
                || Animation.anims == null || FrameReader.animationlist == null) {
            return;
        }
        registered = registerAnimations();
    }

    private static boolean registerAnimations() {
        // Frames for all actions, then the effects, go into one list in this order; that order
        // fixes the indices append() assigns.
        SkinList sl = buildSkinList();
        List<FrameReader> all = new ArrayList<>();
        // Matches the sampling step of 2 that every action passes to sample().
        int d = 2;   // frame delay
        int[] stand = append(all, sl, standPoses(), d);
        int[] walk = append(all, sl, walkPoses(), d);
        int[] bite = append(all, sl, bitePoses(), d);
        int[] claw = append(all, sl, clawPoses(), d);
        int[] hit = append(all, sl, hitPoses(), d);
        int[] block = append(all, sl, blockPoses(), d);
        int[] howl = append(all, sl, howlPoses(), d);
        int[] leapUp = append(all, sl, leapUpPoses(), d);
        int[] leapDown = append(all, sl, leapDownPoses(), d);
        int[] death = append(all, sl, deathPoses(), d);
        int[] spit = append(all, sl, spitPoses(), d);
        // The effects' frames follow the hound's in the same frame file.
        CerberaxEffects.Clips fx = CerberaxEffects.appendFrames(all, FRAME_FILE);
        // The frame file is registered before any animation that points into it; if that fails,
        // nothing else is registered and false is returned.
        if (!FrameReader.registerSynthetic(FRAME_FILE, all.toArray(new FrameReader[0])))
            return false;
        // The non-short-circuit & runs every registration even after one fails, and ok is true
        // only if all succeed. Leap-up and death pass 1 where the others pass -1, and the last
        // argument rises from 5 for stand, walk and hit to 10 for death.
        boolean ok = reg(ANIM_STAND, stand, d, -1, 5)
            & reg(ANIM_WALK, walk, d, -1, 5)
            & reg(ANIM_BITE, bite, d, -1, 6)
            & reg(ANIM_CLAW, claw, d, -1, 6)
            & reg(ANIM_HIT, hit, d, -1, 5)
            & reg(ANIM_BLOCK, block, d, -1, 8)
            & reg(ANIM_HOWL, howl, d, -1, 8)
            & reg(ANIM_LEAP_UP, leapUp, d, 1, 9)
            & reg(ANIM_LEAP_DOWN, leapDown, d, -1, 9)
            & reg(ANIM_DEATH, death, d, 1, 10)
            & reg(ANIM_SPIT, spit, d, -1, 6)
            & CerberaxEffects.registerAnimations(fx);
        // Spot anims are registered only when every animation succeeded; otherwise
        // ensureRegistered() retries the whole registration later.
        if (ok) CerberaxEffects.registerSpotAnims();
        return ok;
    }
}
