package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Oxcus -- the boss's mech suit, animated entirely in code: ten bones, with every clip sampled from
 * keyed poses over the rig's joint layout and registered as synthetic frames.
 */
public final class OxcusMech {

    // ---- identity -------------------------------------------------------------------------------
    /** The NPC that wears the suit. */
    public static final int NPC_ID = 14210;
    public static final int MODEL_ID = 140265;

    // ---- animation slots ------------------------------------------------------------------------
    public static final int ANIM_STAND = 30140;
    public static final int ANIM_WALK = 30141;
    public static final int ANIM_SWING_R = 30142;
    public static final int ANIM_SWING_L = 30143;
    public static final int ANIM_HIT = 30144;
    public static final int ANIM_SHIELD = 30145;
    public static final int ANIM_BLAST = 30146;
    public static final int ANIM_OVERHEAT = 30147;
    public static final int ANIM_DEATH = 30148;
    public static final int ANIM_BOLT = 30149;

    /** Ticks into the swing animations where the strike lands. */
    public static final int SWING_IMPACT = 30;

    /** Tick where the arm recoils and the bolt is released. */
    public static final int BOLT_RELEASE = 24;

    /** Tick into the blast animation where the slam lands. */
    public static final int BLAST_IMPACT = 90;

    public static final int SHIELD_LENGTH = 180;
    public static final int OVERHEAT_LENGTH = 210;

    /** Tick up to which the death clip holds the broken pose. */
    private static final int DEATH_HOLD_UNTIL = 140;

    /** Frame file id the synthetic frames are registered under. */
    private static final int FRAME_FILE = 4992;

    /** Ticks per sampled frame. */
    private static final int STEP = 2;

    // ---- rig ------------------------------------------------------------------------------------
    private static final double UNIT_TO_RAD = Math.PI / 1024.0;
    private static final int PELVIS = 0, TORSO = 1, ARM_L = 2, ARM_R = 3, FORE_L = 4, FORE_R = 5,
            LEG_L = 6, LEG_R = 7, SHIN_L = 8, SHIN_R = 9, BONES = 10;
    /**
     * Each parent index is lower than its child's; xform and pivotWorld walk this table upward and
     * stop at -1.
     */
    private static final int[] PARENT = {-1, PELVIS, TORSO, TORSO, ARM_L, ARM_R, PELVIS, PELVIS, LEG_L,
            LEG_R};
    /** Model labels are 1+2*bone (origin) and 2+2*bone (rotation). */
    private static final int LBL_ROOT = 0;
    /** Shutdown pieces take one label each from here. */
    private static final int LBL_DEBRIS = 1 + 2 * BONES;

    /** Joint positions in model units. */
    private static final double[][] PIVOT = {
            { 0, -300, -30 }, // pelvis
            { 0, -395, -35 }, // torso: the waist sits up the spine, not at the pelvis
            { -153, -478, -33 }, // arm_l
            { 153, -478, -33 }, // arm_r
            { -153, -382, -33 }, // fore_l
            { 153, -382, -33 }, // fore_r
            { -69, -267, -36 }, // leg_l
            { 69, -267, -36 }, // leg_r
            { -70, -172, -45 }, // shin_l
            { 70, -172, -45 }, // shin_r
    };

    /** Model label groups, one set per body part. */
    private static final int[] L_CHEST = { 8 };
    private static final int[] L_WAIST = { 29 }; // skirt, off the pelvis
    private static final int[] L_UPPER_L = { 21, 20, 17 };
    private static final int[] L_UPPER_R = { 25, 26, 23 };
    private static final int[] L_FORE_L = { 19 };
    private static final int[] L_FORE_R = { 22 };
    private static final int[] L_THIGH_L = { 42, 34 };
    private static final int[] L_THIGH_R = { 40, 35 };
    private static final int[] L_SHIN_L = { 31, 32 };
    private static final int[] L_SHIN_R = { 37, 38 };

    /** What each bone's animation transforms.  Chest rotations carry the whole upper rig. */
    private static final int[][] ROT_GROUP = {
            cat(L_CHEST, L_WAIST, L_UPPER_L, L_UPPER_R, L_FORE_L, L_FORE_R, L_THIGH_L, L_THIGH_R, L_SHIN_L,
                    L_SHIN_R), // pelvis lifts all
            cat(L_CHEST, L_UPPER_L, L_UPPER_R, L_FORE_L, L_FORE_R), // torso: not the skirt that hangs
                                                                    // from the pelvis
            cat(L_UPPER_L, L_FORE_L), // arm_l takes its forearm along
            cat(L_UPPER_R, L_FORE_R), // arm_r
            L_FORE_L, L_FORE_R, cat(L_THIGH_L, L_SHIN_L), cat(L_THIGH_R, L_SHIN_R), L_SHIN_L, L_SHIN_R,
    };

    /** Shutdown debris: chest, left arm, right arm, waist, left leg, right leg. */
    private static final int[][] DEBRIS = {
            L_CHEST, cat(L_UPPER_L, L_FORE_L), cat(L_UPPER_R, L_FORE_R), L_WAIST, cat(L_THIGH_L,
                    L_SHIN_L), cat(L_THIGH_R, L_SHIN_R),
    };

    /**
     * With ten bones the debris labels start at 21 and run to 26, giving 27 labels.
     */
    private static final int LABEL_COUNT = LBL_DEBRIS + DEBRIS.length;

    /** Right foot sole, model units — used to find how far the knees must bend to lower the body. */
    private static final double[] FOOT = { 71, 0, -10 };

    private static int[] cat(int[]... parts) {
        int n = 0;
        for (final int[] p : parts) {
            n += p.length;
        }
        final int[] r = new int[n];
        int i = 0;
        for (final int[] p : parts) {
            for (final int v : p) {
                r[i++] = v;
            }
        }
        return r;
    }

    private OxcusMech() {
    }

    /** Applies the suit's stand, walk and run animations to an NPC definition. */
    public static void apply(NPCDef def) {
        ensureRegistered();
        def.standAnim = ANIM_STAND;
        def.walkAnim = ANIM_WALK;
        def.runAnim = ANIM_WALK;
    }

    // ---- poses ----------------------------------------------------------------------------------

    /**
     * A full-body pose: a rotation per bone in degrees, a root offset and the debris offsets.
     */
    private static final class Pose {
        final double[][] rot = new double[BONES][3]; // deg: pitch(x), yaw(y), roll(z)
        double dx, dy, dz; // whole-body offset, model units
        /** Shutdown pieces: displacement per {@link #DEBRIS} entry. */
        final double[][] debris = new double[DEBRIS.length][3];

        Pose copy() {
            final Pose c = new Pose();
            for (int i = 0; i < BONES; i++) {
                c.rot[i] = rot[i].clone();
            }
            for (int i = 0; i < DEBRIS.length; i++) {
                c.debris[i] = debris[i].clone();
            }
            c.dx = dx;
            c.dy = dy;
            c.dz = dz;
            return c;
        }

        Pose lean(double deg) {
            rot[TORSO][0] = deg;
            return this;
        }

        Pose twist(double deg) {
            rot[TORSO][1] = deg;
            return this;
        }

        Pose sway(double deg) {
            rot[TORSO][2] = deg;
            return this;
        }

        Pose tilt(double deg) { // pitches the whole rig, hips included
            rot[PELVIS][0] = deg;
            return this;
        }

        /** Arm: forward sweep and outward splay, degrees; side -1 = left, +1 = right. */
        Pose arm(int s, double fwd, double out) {
            final int b = s < 0 ? ARM_L : ARM_R;
            rot[b][0] = -fwd;
            rot[b][2] = s * out;
            return this;
        }

        /** Side-to-side sweep for the blade swings. */
        Pose sweep(int s, double deg) {
            rot[s < 0 ? ARM_L : ARM_R][1] = s * deg;
            return this;
        }

        Pose arms(double fwd, double out) {
            return arm(-1, fwd, out).arm(1, fwd, out);
        }

        Pose elbow(int s, double bend) {
            rot[s < 0 ? FORE_L : FORE_R][0] = -bend;
            return this;
        }

        Pose elbows(double bend) {
            return elbow(-1, bend).elbow(1, bend);
        }

        /** Leg: thigh forward swing and knee bend, degrees. */
        Pose leg(int s, double thigh, double knee) {
            rot[s < 0 ? LEG_L : LEG_R][0] = -thigh;
            rot[s < 0 ? SHIN_L : SHIN_R][0] = knee;
            return this;
        }

        Pose root(double x, double y, double z) {
            dx = x;
            dy = y;
            dz = z;
            return this;
        }

        /** Lowers the whole body: places the root, then bends the knees just enough to keep the
         * feet on the ground. */
        Pose crouch(double drop) {
            // The drop is set before the search because xform adds the root offset to the foot;
            // any later change to dy undoes the fit.
            dy = drop;
            double lo = 0, hi = 80;
            // Bisection over the thigh angle, with the knee always bent twice as far; 30 halvings
            // of the 0..80 range leave an error far below a model unit.
            for (int it = 0; it < 30; it++) {
                final double a = (lo + hi) / 2;
                leg(-1, a, 2 * a).leg(1, a, 2 * a);
                // sole below ground means too shallow
                if (xform(this, SHIN_R, FOOT)[1] > 0.5) {
                    lo = a;
                } else {
                    hi = a;
                }
            }
            final double a = (lo + hi) / 2;
            return leg(-1, a, 2 * a).leg(1, a, 2 * a);
        }

        Pose piece(int i, double x, double y, double z) {
            debris[i][0] = x;
            debris[i][1] = y;
            debris[i][2] = z;
            return this;
        }
    }

    /** The resting pose: arms slightly forward and out, elbows slightly bent. */
    private static Pose neutral() {
        return new Pose().arms(6, 4).elbows(8);
    }

    private static Pose lerp(Pose a, Pose b, double u) {
        final Pose r = new Pose();
        for (int i = 0; i < BONES; i++) {
            for (int k = 0; k < 3; k++) {
                r.rot[i][k] = a.rot[i][k] + (b.rot[i][k] - a.rot[i][k]) * u;
            }
        }
        for (int i = 0; i < DEBRIS.length; i++) {
            for (int k = 0; k < 3; k++) {
                r.debris[i][k] = a.debris[i][k] + (b.debris[i][k] - a.debris[i][k]) * u;
            }
        }
        r.dx = a.dx + (b.dx - a.dx) * u;
        r.dy = a.dy + (b.dy - a.dy) * u;
        r.dz = a.dz + (b.dz - a.dz) * u;
        return r;
    }

    /** A keyed pose, with an eased or accelerating join to the one before it. */
    private static final class Key {
        final int t;
        final Pose pose;
        final boolean snap; // join with an accelerating ease-in instead of a smooth ease

        Key(int t, Pose pose) {
            this(t, pose, false);
        }

        Key(int t, Pose pose, boolean snap) {
            this.t = t;
            this.pose = pose;
            this.snap = snap;
        }
    }

    /** Samples sorted keys into a frame list at {@code step} ticks per frame. */
    private static List<Pose> sample(Key[] keys, int step) {
        final List<Pose> out = new ArrayList<>();
        // Frames run from tick 0 to the last key inclusive, so a clip ending at 62 with step 2
        // yields 32 poses.
        final int end = keys[keys.length - 1].t;
        for (int t = 0; t <= end; t += step) {
            int i = 0;
            // Find the segment [keys[i], keys[i+1]] holding t; i stops at length-2 so times past
            // the last key clamp to the final pair. Needs at least two keys sorted by time.
            while (i + 2 < keys.length && t > keys[i + 1].t) {
                i++;
            }
            final Key a = keys[i];
            final Key b = keys[i + 1];
            // Equal key times give u = 1 so the later pose wins instantly instead of dividing by
            // zero; u is clamped to 0..1.
            double u = b.t == a.t ? 1 : Math.min(1, Math.max(0, (t - a.t) / (double) (b.t - a.t)));
            // Smoothstep 3u^2 - 2u^3 eases both ends; a snap join uses u^2, starting slow and
            // arriving at full speed, e.g. u = 0.5 gives 0.25 instead of 0.5.
            u = b.snap ? u * u : u * u * (3 - 2 * u); // snap joins are a fast accelerating arc, not a hold
            out.add(lerp(a.pose, b.pose, u));
        }
        return out;
    }

    /** Deterministic ragged noise for the shaking poses. */
    private static double jitter(int t, int salt) {
        // Integer multiply wraps silently; only the low 16 bits are kept, giving a value in about
        // -1..1, and the same t and salt always give the same noise.
        int h = t * 73856093 ^ salt * 19349663;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return ((h & 0xffff) / 32767.5) - 1;
    }

    // ---- geometry --------------------------------------------------------------------------------
    private static int units(double deg) {
        // 360 degrees map to 2048 units and the mask wraps into 0..2047, e.g. -90 degrees becomes
        // 1536.
        return (int) Math.round(deg * 2048.0 / 360.0) & 0x7ff;
    }

    private static int[] unitsOf(Pose p, int b) {
        return new int[] { units(p.rot[b][0]), units(p.rot[b][1]), units(p.rot[b][2]) };
    }

    /** Rotates a point about a pivot: roll (z), then pitch (x), then yaw (y). */
    private static double[] rotate(double[] pt, double[] pv, int[] a) {
        double x = pt[0] - pv[0];
        double y = pt[1] - pv[1];
        double z = pt[2] - pv[2];
        if (a[2] != 0) {
            final double s = Math.sin(a[2] * UNIT_TO_RAD);
            final double c = Math.cos(a[2] * UNIT_TO_RAD);
            final double nx = y * s + x * c;
            final double ny = y * c - x * s;
            x = nx;
            y = ny;
        }
        if (a[0] != 0) {
            final double s = Math.sin(a[0] * UNIT_TO_RAD);
            final double c = Math.cos(a[0] * UNIT_TO_RAD);
            final double ny = y * c - z * s;
            final double nz = y * s + z * c;
            y = ny;
            z = nz;
        }
        if (a[1] != 0) {
            final double s = Math.sin(a[1] * UNIT_TO_RAD);
            final double c = Math.cos(a[1] * UNIT_TO_RAD);
            final double nx = z * s + x * c;
            final double nz = z * c - x * s;
            x = nx;
            z = nz;
        }
        return new double[] { x + pv[0], y + pv[1], z + pv[2] };
    }

    /** Bakes a point through a bone's parent chain -- the same transforms the skeleton applies. */
    private static double[] xform(Pose p, int bone, double[] pt) {
        // The root offset is added first and then each bone from the pelvis down rotates the point
        // about its own pivot, which is itself carried by its parents.
        double[] cur = { pt[0] + p.dx, pt[1] + p.dy, pt[2] + p.dz };
        final int[] chain = new int[BONES];
        int n = 0;
        // Walk up PARENT until the root's -1; the chain is collected leaf-first and applied
        // root-first below.
        for (int b = bone; b >= 0; b = PARENT[b]) {
            chain[n++] = b;
        }
        for (int i = n - 1; i >= 0; i--) {
            cur = rotate(cur, pivotWorld(p, chain[i]), unitsOf(p, chain[i]));
        }
        return cur;
    }

    /**
     * Pivots move with their parent chain, so each bone's frame origin follows the already posed
     * skeleton instead of the rest pose.
     */
    private static double[] pivotWorld(Pose p, int bone) {
        if (PARENT[bone] < 0) {
            return new double[] { PIVOT[bone][0] + p.dx, PIVOT[bone][1] + p.dy, PIVOT[bone][2] + p.dz };
        }
        return xform(p, PARENT[bone], PIVOT[bone]);
    }

    // ---- registration ----------------------------------------------------------------------------

    private static SkinList buildSkinList() {
        // One slot per label: the root, an origin and a rotation per bone, then one per debris
        // piece, so LABEL_COUNT must equal 1 + 2*BONES + DEBRIS.length.
        final int[] ops = new int[LABEL_COUNT];
        final int[][] groups = new int[LABEL_COUNT][];
        ops[LBL_ROOT] = 1;
        groups[LBL_ROOT] = ROT_GROUP[PELVIS].clone();
        for (int b = 0; b < BONES; b++) {
            // Origin labels carry no groups; the frame writes the posed pivot into them so the
            // following rotation label turns around it.
            ops[1 + 2 * b] = 0; // origin: no transform at all
            groups[1 + 2 * b] = new int[0];
            ops[2 + 2 * b] = 2;
            groups[2 + 2 * b] = ROT_GROUP[b].clone();
        }
        for (int i = 0; i < DEBRIS.length; i++) {
            ops[LBL_DEBRIS + i] = 1;
            groups[LBL_DEBRIS + i] = DEBRIS[i].clone();
        }
        return new SkinList(ops, groups);
    }

    /**
     * Writes every label in every frame, including zero rotations and debris offsets, so no value
     * carries over from one frame to the next.
     */
    private static FrameReader frame(SkinList skin, Pose p, int delay) {
        final int[] lab = new int[LABEL_COUNT];
        final int[] x = new int[LABEL_COUNT];
        final int[] y = new int[LABEL_COUNT];
        final int[] z = new int[LABEL_COUNT];
        int i = 0;
        lab[i] = LBL_ROOT;
        x[i] = (int) Math.round(p.dx);
        y[i] = (int) Math.round(p.dy);
        z[i] = (int) Math.round(p.dz);
        i++;
        for (int b = 0; b < BONES; b++) {
            final double[] pv = pivotWorld(p, b);
            lab[i] = 1 + 2 * b;
            x[i] = (int) Math.round(pv[0]);
            y[i] = (int) Math.round(pv[1]);
            z[i] = (int) Math.round(pv[2]);
            i++;
            final int[] u = unitsOf(p, b);
            lab[i] = 2 + 2 * b;
            x[i] = u[0];
            y[i] = u[1];
            z[i] = u[2];
            i++;
        }
        for (int d = 0; d < DEBRIS.length; d++) {
            lab[i] = LBL_DEBRIS + d;
            x[i] = (int) Math.round(p.debris[d][0]);
            y[i] = (int) Math.round(p.debris[d][1]);
            z[i] = (int) Math.round(p.debris[d][2]);
            i++;
        }
        return FrameReader.createSynthetic(skin, lab, x, y, z, delay);
    }

    // ---- the clips -------------------------------------------------------------------------------

    private static List<Pose> standPoses() {
        final List<Pose> out = new ArrayList<>();
        final int n = 40;
        for (int i = 0; i < n; i++) {
            final double ph = 2 * Math.PI * i / n;
            // The twist term is sin(ph + 0.7), so the twist completes one cycle per loop like the
            // lean.
            final Pose p = neutral().lean(1.2 * Math.sin(ph))
                    .twist(4.0 * Math.sin(2.0 * ph * 0.5 + 0.7)); // slow sway, once per cycle
            // the two arms drift out of phase
            p.arm(-1, 6 + 3 * Math.sin(ph + 0.6), 4 + 2 * Math.sin(ph))
                    .elbow(-1, 8 + 4 * Math.sin(ph + 1.1));
            p.arm(1, 6 + 3 * Math.sin(ph + 2.2), 4 + 2 * Math.sin(ph + 1.5))
                    .elbow(1, 8 + 4 * Math.sin(ph + 2.6));
            p.dy = 2.0 * Math.sin(2 * ph); // two breaths per cycle
            out.add(p);
        }
        return out;
    }

    private static List<Pose> walkPoses() {
        final List<Pose> out = new ArrayList<>();
        final int n = 20;
        for (int i = 0; i < n; i++) {
            final double ph = 2 * Math.PI * i / n;
            final double s = Math.sin(ph);
            final Pose p = neutral();
            // A knee bends only while its leg swings forward, via max(0, cos); the legs are half a
            // cycle apart.
            p.leg(-1, 20 * s, 4 + 30 * Math.max(0, Math.cos(ph)))
                    .leg(1, -20 * s, 4 + 30 * Math.max(0, -Math.cos(ph)));
            p.lean(4.0).twist(-5 * s).sway(2 * s); // torso counter-rotates against the stride
            p.arm(-1, 6 - 16 * s, 6).arm(1, 6 + 16 * s, 6).elbow(-1, 12 + 8 * Math.max(0, -s))
                    .elbow(1, 12 + 8 * Math.max(0, s));
            // The body is lowest, dy = 4, mid-stride and rises 2 units at each plant, as y grows
            // downward.
            p.dy = 4.0 - 6.0 * Math.abs(Math.cos(ph)); // bob at each foot plant
            out.add(p);
        }
        return out;
    }

    private static List<Pose> swingPoses(int s) {
        // s=1 swings the right arm.  Three beats: coil, strike, follow-through -- the transition
        // into the strike is a snap join so the blow lands fast.
        final Pose n = neutral();
        final Pose wind = n.copy().twist(-s * 30).lean(-6)
                .arm(s, 30, 82)
                .sweep(s, -45).elbow(s, 40)
                .arm(-s, 20, 10)
                .elbow(-s, 40)
                .crouch(6);
        final Pose strike = n.copy().twist(s * 26).lean(16)
                .arm(s, 30, 42)
                .sweep(s, 80).elbow(s, 6)
                .arm(-s, 10, 12)
                .elbow(-s, 30)
                .crouch(18);
        final Pose follow = n.copy().twist(s * 34).lean(16)
                .arm(s, 20, 34)
                .sweep(s, 105).elbow(s, 14)
                .arm(-s, 8, 12)
                .elbow(-s, 24)
                .crouch(16);
        // SWING_IMPACT is the tick of the strike key, so the landing tick and the clip stay in
        // step if it moves.
        return sample(new Key[] {
                new Key(0, n.copy()),
                new Key(10, wind.copy().arm(s, 24, 55)),
                new Key(20, wind),
                new Key(SWING_IMPACT, strike, true),
                new Key(38, follow),
                new Key(52, n.copy().twist(s * 6).crouch(3)),
                new Key(62, n.copy()),
        }, STEP);
    }

    private static List<Pose> hitPoses() {
        final Pose n = neutral();
        final Pose jolt = n.copy().lean(-7)
                .arms(18, 10).elbows(22)
                .root(0, -2, 6); // knocked back
        return sample(new Key[] {
                new Key(0, n.copy()),
                new Key(5, jolt, true),
                new Key(18, n.copy()),
        }, STEP);
    }

    private static Pose guardPose() {
        return neutral()
                .arm(-1, 62, -16).arm(1, 62, -16)
                .elbows(78)
                .lean(-6)
                .crouch(14); // low behind its own arms
    }

    private static List<Pose> shieldPoses() {
        final Pose n = neutral();
        final Pose g = guardPose();
        final List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(12, g));
        // Alternating small lean and elbow tremors every 8 ticks; the last one ends 22 ticks
        // before the clip returns to neutral.
        for (int t = 20; t <= SHIELD_LENGTH - 22; t += 8) {
            keys.add(new Key(t,
                    g.copy().lean(-6 + (((t / 8) % 2 == 0) ? 1.2 : -1.2))
                            .elbows(78 + ((t / 8) % 2 == 0 ? 2 : -2))));
        }
        keys.add(new Key(SHIELD_LENGTH, n.copy()));
        return sample(keys.toArray(new Key[0]), STEP);
    }

    private static List<Pose> blastPoses() {
        final Pose n = neutral();
        final Pose open = n.copy().arm(-1, 40, 75)
                .arm(1, 40, 75)
                .elbows(30) // arms wide
                .lean(-12)
                .root(0, -6, 0);
        final Pose charge = n.copy().arm(-1, 110, 70)
                .arm(1, 110, 70) // both arms raised high
                .elbows(45)
                .lean(-16)
                .root(0, -10, 0);
        final Pose slam = n.copy().arm(-1, 25, 55)
                .arm(1, 25, 55)
                .elbows(5)
                .lean(22) // the slam drives down and forward
                .crouch(40);
        final List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(18, open));
        keys.add(new Key(34, charge));
        // The arms alternate by tick parity until 16 ticks before the impact key, leaving room for
        // the release key at BLAST_IMPACT - 10.
        for (int t = 42; t <= BLAST_IMPACT - 16; t += 8) // a charge building, then snapping
            keys.add(new Key(t,
                    charge.copy().arm(-1, 110 + ((t / 8) % 2 == 0 ? 4 : -4), 70)
                            .arm(1, 110 + ((t / 8) % 2 == 0 ? -4 : 4), 70)));
        keys.add(new Key(BLAST_IMPACT - 10, charge.copy().arms(122, 66).lean(-18))); // the release
        keys.add(new Key(BLAST_IMPACT, slam, true));
        keys.add(new Key(104, slam.copy().lean(24))); // riding the recoil down
        keys.add(new Key(126, n.copy()));
        return sample(keys.toArray(new Key[0]), STEP);
    }

    private static List<Pose> overheatPoses() {
        final Pose n = neutral();
        final Pose slump = n.copy().lean(30).twist(6)
                .arms(10, 16).elbows(2)
                .crouch(44);
        final Pose recharge = n.copy().lean(-10).arm(-1, 30, 40)
                .arm(1, 30, 40)
                .elbows(55)
                .root(0, -8, 0); // gathering itself upright again
        final List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(10, n.copy().lean(-8).arms(14, 20).elbows(20), true));
        keys.add(new Key(26, slump));
        // A shake key every 6 ticks up to 56 before the end, leaving time for the recharge keys
        // placed from OVERHEAT_LENGTH - 30.
        for (int t = 32; t <= OVERHEAT_LENGTH - 56; t += 6) { // a shaking loop
            final Pose shake = slump.copy().lean(30 + 2.5 * jitter(t, 1))
                    .twist(6 + 2.0 * jitter(t, 2));
            shake.arm(-1, 10 + 4 * jitter(t, 3), 16)
                    .arm(1, 10 + 4 * jitter(t, 4), 16);
            keys.add(new Key(t, shake));
        }
        keys.add(new Key(OVERHEAT_LENGTH - 30, recharge));
        keys.add(new Key(OVERHEAT_LENGTH - 16, recharge.copy().lean(-6)));
        keys.add(new Key(OVERHEAT_LENGTH, n.copy()));
        return sample(keys.toArray(new Key[0]), STEP);
    }

    private static List<Pose> deathPoses() {
        final Pose n = neutral();
        final Pose stagger = n.copy().tilt(-6).lean(-10)
                .arms(20, 24).elbows(30)
                .crouch(6);
        final List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(12, stagger));
        // jerky lurches of the spine and limbs, each snap-joined
        for (int t = 18; t <= 42; t += 6) {
            final Pose sp = stagger.copy().lean(-8 + 6 * jitter(t, 5))
                    .twist(8 * jitter(t, 6));
            sp.arm(-1, 20 + 30 * jitter(t, 7), 24 + 14 * jitter(t, 8))
                    .arm(1, 20 + 30 * jitter(t, 9), 24 + 14 * jitter(t, 10));
            sp.elbow(-1, 30 + 30 * jitter(t, 11)).elbow(1, 30 + 30 * jitter(t, 12));
            keys.add(new Key(t, sp, true));
        }
        // then the knees give
        final Pose kneel = n.copy().lean(14)
                .arms(4, 18).elbows(10)
                .crouch(70);
        keys.add(new Key(58, kneel));
        // then the whole rig goes over
        final Pose fall = n.copy().tilt(46)
                .lean(16)
                .arms(30, 60).elbows(10)
                .leg(-1, 20, 50).leg(1, 20, 50);
        fall.dy = 90; // dropping as it goes over
        keys.add(new Key(76, fall, true));
        final Pose broken = n.copy().tilt(84).lean(4)
                .arms(10, 82).elbows(4)
                .leg(-1, -2, 4).leg(1, -2, 4);
        broken.dy = 130; // finally settling
        // scatter the shell pieces
        broken.piece(0, 0, 10, -40)
                .piece(1, -40, 20, -10)
                .piece(2, 46, 24, -14)
                .piece(3, 6, 18, 6)
                .piece(4, -16, 30, 20)
                .piece(5, 18, 30, 24);
        keys.add(new Key(90, broken, true));
        // A duplicate of the final pose keeps the broken rig still from tick 90 until
        // DEATH_HOLD_UNTIL.
        keys.add(new Key(DEATH_HOLD_UNTIL, broken.copy()));
        return sample(keys.toArray(new Key[0]), STEP);
    }

    private static List<Pose> boltPoses() {
        final Pose n = neutral();
        final Pose aim = n.copy().twist(-14).arm(1, 70, 4)
                .elbow(1, 18)
                .arm(-1, 14, 14)
                .lean(2);
        final Pose recoil = n.copy().twist(-8).arm(1, 92, 4) // arm jolts up with the shot
                .elbow(1, 4)
                .arm(-1, 12, 14)
                .lean(-6)
                .root(0, 0, 8);
        return sample(new Key[] {
                new Key(0, n.copy()),
                new Key(16, aim),
                new Key(BOLT_RELEASE, recoil, true),
                new Key(36, aim.copy().arm(1, 76, 4)), // re-aiming
                new Key(54, n.copy()),
        }, STEP);
    }

    // ---- the builder ------------------------------------------------------------------------------

    private static int[] append(List<FrameReader> all, SkinList skin, List<Pose> poses, int delay) {
        final int[] ids = new int[poses.size()];
        for (int i = 0; i < ids.length; i++) {
            // Frame ids pack the running frame index into the low bits; the effect frames add to
            // the same list, so the indices stay unique within the file.
            ids[i] = (FRAME_FILE << 16) | all.size();
            all.add(frame(skin, poses.get(i), delay));
        }
        return ids;
    }

    private static boolean reg(int id, int[] frames, int delay, int loop, int priority) {
        final int[] delays = new int[frames.length];
        Arrays.fill(delays, delay);
        return Animation.registerCustom(id, frames, delays, loop, priority);
    }

    private static boolean registerAnimations() {
        final SkinList sl = buildSkinList();
        final List<FrameReader> all = new ArrayList<>();
        final int[] stand = append(all, sl, standPoses(), 4);
        final int[] walk = append(all, sl, walkPoses(), 3);
        final int[] swingR = append(all, sl, swingPoses(1), 2);
        final int[] swingL = append(all, sl, swingPoses(-1), 2);
        final int[] hit = append(all, sl, hitPoses(), 2);
        final int[] shield = append(all, sl, shieldPoses(), 2);
        final int[] blast = append(all, sl, blastPoses(), 2);
        final int[] overheat = append(all, sl, overheatPoses(), 2);
        final int[] death = append(all, sl, deathPoses(), 2);
        final int[] bolt = append(all, sl, boltPoses(), 2);

        // the effect frames go into the same frame file
        final OxcusEffects.Clips fx = OxcusEffects.appendFrames(all, FRAME_FILE);

        // Animations point at frame ids in this file, so they are only registered once the file
        // itself is.
        if (!FrameReader.registerSynthetic(FRAME_FILE, all.toArray(new FrameReader[0])))
            return false;

        boolean ok = true;
        ok &= reg(ANIM_STAND, stand, 4, -1, 5);
        ok &= reg(ANIM_WALK, walk, 3, -1, 5);
        ok &= reg(ANIM_SWING_R, swingR, 2, -1, 6);
        ok &= reg(ANIM_SWING_L, swingL, 2, -1, 6);
        ok &= reg(ANIM_HIT, hit, 2, -1, 5);
        ok &= reg(ANIM_SHIELD, shield, 2, -1, 8);
        ok &= reg(ANIM_BLAST, blast, 2, -1, 8);
        ok &= reg(ANIM_OVERHEAT, overheat, 2, -1, 8);
        // Death alone plays once, with loop 1 and top priority 10; every other clip passes -1.
        ok &= reg(ANIM_DEATH, death, 2, 1, 10);
        ok &= reg(ANIM_BOLT, bolt, 2, -1, 6);
        ok &= OxcusEffects.registerAnimations(fx);
        if (ok)
            OxcusEffects.registerSpotAnims();
        return ok;
    }

    private static boolean registered;

    public static synchronized void ensureRegistered() {
        // Spot anims are retried on each call until the spot-anim cache exists.
        if (registered && !OxcusEffects.spotAnimsRegistered) OxcusEffects.registerSpotAnims();
        // Returns early while the animation or frame tables are not loaded; since registered stays
        // false, a later call tries again.
        if (registered || Animation.anims == null || FrameReader.animationlist == null)
            return;
        // A failed registration leaves the flag false, so the next call rebuilds and registers
        // everything anew.
        registered = registerAnimations();
    }
}
