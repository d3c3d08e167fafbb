package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Kharos the Colossus and its Shardling companion. A procedurally
 * animated stone golem: pelvis, torso, two arms, two legs and two shins,
 * plus six debris slabs used when it breaks apart on death. It fights
 * with a cleave, a raised guard, an earth-sinking move, a channeled
 * cataclysm slam and a shard thrust.
 *
 * <p>Every animation is scripted FK (forward kinematics) so limbs rotate
 * about shoulder/hip/knee pivots, and crouches are solved so the feet
 * stay on the floor.
 */
public final class KharosColossus {

    /** NPC definition ids. */
    public static final int NPC_ID = 14208;
    public static final int MINION_ID = 14209;

    /** Model id used by the Shardling. */
    public static final int MODEL_ID = 140264;

    /** Bespoke animation ids. */
    public static final int ANIM_STAND = 30120;
    public static final int ANIM_WALK = 30121;
    public static final int ANIM_CLEAVE = 30122;
    public static final int ANIM_BLOCK = 30123;
    public static final int ANIM_DEATH = 30124;
    public static final int ANIM_CHANNEL = 30125;
    public static final int ANIM_EARTHSINK = 30126;
    public static final int ANIM_CATACLYSM = 30127;
    public static final int ANIM_SHARD = 30128;
    public static final int ANIM_GUARD = 30129;

    /** Impact key times inside their clips (for the boss's per-move hooks). */
    public static final int CLEAVE_IMPACT = 30;
    public static final int SHARD_RELEASE = 26;
    public static final int CATACLYSM_IMPACT = 90;

    private static final int FRAME_FILE = 4991;
    private static final double UNIT_TO_RAD = Math.PI / 1024.0;

    // ---- skeleton ---------------------------------------------------
    private static final int PELVIS = 0, TORSO = 1, ARM_L = 2, ARM_R = 3,
        LEG_L = 4, LEG_R = 5, SHIN_L = 6, SHIN_R = 7, BONES = 8;

    /**
     * PARENT[b] is the bone b hangs from, and -1 marks the root. Each parent's index must be lower
     * than its child's, and PIVOT must follow the same indices.
     */
    private static final int[] PARENT = {-1, 0, 1, 1, 0, 0, 4, 5};

    private static final double[][] PIVOT = {
        /* pelvis    */ {  0.0, -95.0,  12.0 },
        /* torso     */ {  0.0, -104.0,  6.0 },
        /* arm left  */ {-56.0, -150.0, -8.0 },
        /* arm right */ { 56.0, -150.0, -8.0 },
        /* leg left  */ {-22.0,  -95.0, 18.0 },
        /* leg right */ { 22.0,  -95.0, 18.0 },
        /* shin left */ {-29.0,  -45.0, 16.0 },
        /* shin right*/ { 29.0,  -45.0, 16.0 }
    };

    // ---- mesh pieces → bones ----------------------------------------
    // labels: 0 root, per bone 1+2b origin and 2+2b rotation, then debris
    private static final int[] L_TORSO = {8, 0, 1, 2, 10, 11};
    private static final int[] L_ARM_L = {19, 17, 20, 21};
    private static final int[] L_ARM_R = {22, 23, 26, 25};
    private static final int[] L_LEG_L = {42};
    private static final int[] L_LEG_R = {40};
    private static final int[] L_SHIN_L = {31, 34, 32};
    private static final int[] L_SHIN_R = {37, 35, 38};
    private static final int[] L_CROTCH = {29};

    private static final int[][] ROT_GROUP = {
        cat(L_TORSO, L_ARM_L, L_ARM_R, L_LEG_L, L_LEG_R,
            L_SHIN_L, L_SHIN_R, L_CROTCH),          // pelvis
        cat(L_TORSO, L_ARM_L, L_ARM_R),             // torso
        L_ARM_L, L_ARM_R, cat(L_LEG_L, L_SHIN_L), cat(L_LEG_R, L_SHIN_R),
        L_SHIN_L, L_SHIN_R
    };

    private static final int[][] DEBRIS = {
        L_TORSO, L_ARM_L, L_ARM_R,
        cat(L_LEG_L, L_SHIN_L), cat(L_LEG_R, L_SHIN_R), L_CROTCH
    };

    /** Foot point in shin-local space. */
    private static final double[] FOOT = {30, 0, 26};
    /** Blade tip in arm-local space. */
    private static final double[] BLADE_TIP = {75, 0, -22};

    private static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        int i = 0;
        for (int[] p : parts) for (int v : p) r[i++] = v;
        return r;
    }

    private static final int LBL_ROOT = 0;
    private static final int LBL_DEBRIS = 17;
    /**
     * Labels are 0 for the root, then an origin and a rotation label for each of 8 bones, which
     * reaches 16, then one label per debris slab from 17 on.
     */
    private static final int LABEL_COUNT = LBL_DEBRIS + DEBRIS.length;

    private KharosColossus() {
    }

    /** Apply the boss definition overrides and clip wiring. */
    public static void apply(NPCDef npc) {
        ensureRegistered();
        npc.standAnim = ANIM_STAND;
        npc.walkAnim = ANIM_WALK;
        npc.runAnim = ANIM_WALK;
    }

    /** The Shardling companion's stats and animation wiring. */
    public static void applyMinion(NPCDef npc) {
        ensureRegistered();
        npc.name = "Vorthar Shardling";
        npc.description = "A shard of the Grand Priest's stone body.";
        npc.actions = new String[] {null, "Attack", null, null, null};
        npc.models = new int[] {MODEL_ID};
        npc.combatLevel = 180;
        npc.standAnim = ANIM_STAND;
        npc.walkAnim = ANIM_WALK;
        npc.runAnim = ANIM_WALK;
        npc.squaresNeeded = 1;
        npc.sizeXZ = 170;
        npc.sizeY = 170;
        npc.drawMinimapDot = true;
    }

    // =====================================================================
    // Registration
    // =====================================================================

    private static boolean registered;

    /** Register all animations with the live frame system. Safe to call
     *  on every apply: it does nothing before the animation and frame
     *  catalogs are loaded, and nothing more once it and its spot anims succeeded. */
    public static synchronized void ensureRegistered() {
        // Spot anims are retried on each call until the spot-anim cache exists.
        if (registered && !KharosEffects.spotAnimsRegistered) KharosEffects.registerSpotAnims();
        // Registration retries on later calls while either catalog is still null. The flag is set
        // only from registerAnimations' result, so a failed attempt is tried again next time.
        if (registered || Animation.anims == null
                || FrameReader.animationlist == null)
            return;
        registered = registerAnimations();
    }

    /** The evolving pose used while authoring an animation. */
    private static final class Pose {
        /** [bone][x, y, z] degrees, local to each pivot. */
        final double[][] rot = new double[BONES][3];
        /** Whole-body translation (world units, y negative = up). */
        double dx, dy, dz;
        /** Per-debris flying offsets. */
        final double[][] debris = new double[DEBRIS.length][3];

        Pose copy() {
            Pose c = new Pose();
            // Rows are cloned so edits to the copy never change the source pose.
            for (int i = 0; i < BONES; i++) c.rot[i] = rot[i].clone();
            for (int i = 0; i < DEBRIS.length; i++) c.debris[i] = debris[i].clone();
            c.dx = dx; c.dy = dy; c.dz = dz;
            return c;
        }

        Pose lean(double deg) { rot[TORSO][0] = deg; return this; }
        Pose twist(double deg) { rot[TORSO][1] = deg; return this; }
        Pose tilt(double deg) { rot[PELVIS][0] = deg; return this; }

        /** Raise (+fwd) / sweep (+out) a multiblade arm. side -1 = left. */
        Pose arm(int side, double fwd, double out) {
            int a = side < 0 ? ARM_L : ARM_R;
            rot[a][0] = -fwd;
            rot[a][2] = side * out;
            return this;
        }

        Pose arms(double fwd, double out) {
            return arm(-1, fwd, out).arm(1, fwd, out);
        }

        Pose leg(int side, double thigh, double knee) {
            rot[side < 0 ? LEG_L : LEG_R][0] = -thigh;
            rot[side < 0 ? SHIN_L : SHIN_R][0] = knee;
            return this;
        }

        Pose root(double x, double y, double z) {
            dx = x; dy = y; dz = z;
            return this;
        }

        /** Lower the body by {@code drop} and bisect the thigh angle (knee
         *  bent twice as far) until the foot rests on the floor, measured
         *  through the forward solve itself. */
        Pose crouch(double drop) {
            dy = drop;
            // Bisects the thigh angle over 0..80 degrees, and the knee is set to twice the thigh.
            // After 30 halvings the interval is far below a degree.
            double lo = 0, hi = 80;
            for (int i = 0; i < 30; i++) {
                double t = (lo + hi) / 2;
                leg(-1, t, 2 * t).leg(1, t, 2 * t);
                double[] foot = xform(this, SHIN_R, FOOT);
                // y is positive downward. A foot still more than 0.5 below the floor line means
                // the thigh must bend further. Only the right foot is measured, since both legs
                // get the same angles.
                if (foot[1] > 0.5) lo = t; else hi = t;
            }
            double t = (lo + hi) / 2;
            return leg(-1, t, 2 * t).leg(1, t, 2 * t);
        }

        /** Raise each arm until its blade tip is clear of the floor. */
        Pose clearBlades() {
            for (int side = -1; side <= 1; side += 2) {
                int a = side < 0 ? ARM_L : ARM_R;
                // The tip's x is mirrored for the left arm, so both blades are tested on their own
                // sides.
                double[] t = {side * BLADE_TIP[0], BLADE_TIP[1], BLADE_TIP[2]};
                for (int i = 0; i < 60; i++) {
                    // The tip is clear once it sits at least 3 units above y = 0. Each pass raises
                    // the arm by 2 degrees, at most 60 times, which is 120 degrees in all.
                    if (xform(this, a, t)[1] <= -3) break;
                    rot[a][0] -= 2;
                }
            }
            return this;
        }

        /** Set a debris slab's offset. */
        Pose piece(int slot, double x, double y, double z) {
            debris[slot][0] = x; debris[slot][1] = y; debris[slot][2] = z;
            return this;
        }
    }

    private static Pose neutral() {
        // Held ready: blades low and slightly out.
        return new Pose().arms(4, 6);
    }

    // =====================================================================
    // Kinematics + synthetic authoring
    // =====================================================================

    private static Pose lerp(Pose a, Pose b, double t) {
        Pose r = new Pose();
        for (int i = 0; i < BONES; i++)
            for (int k = 0; k < 3; k++)
                r.rot[i][k] = a.rot[i][k] + (b.rot[i][k] - a.rot[i][k]) * t;
        for (int i = 0; i < DEBRIS.length; i++)
            for (int k = 0; k < 3; k++)
                r.debris[i][k] = a.debris[i][k]
                    + (b.debris[i][k] - a.debris[i][k]) * t;
        r.dx = a.dx + (b.dx - a.dx) * t;
        r.dy = a.dy + (b.dy - a.dy) * t;
        r.dz = a.dz + (b.dz - a.dz) * t;
        return r;
    }

    /** A timed pose in a move's keyframe spline. */
    private static final class Key {
        final int t;
        final Pose pose;
        /** Snap keys accelerate into their follow-through. */
        final boolean snap;

        Key(int t, Pose pose) {
            this(t, pose, false);
        }

        Key(int t, Pose pose, boolean snap) {
            this.t = t;
            this.pose = pose;
            this.snap = snap;
        }
    }

    /**
     * Sample a move into frames every {@code steps} ticks: eased with
     * smoothstep, or squared into each snap key so hits land hard, and
     * with the blades kept off the floor at every sample.
     */
    private static List<Pose> sample(Key[] keys, int steps) {
        List<Pose> out = new ArrayList<Pose>();
        int total = keys[keys.length - 1].t;
        // One frame every steps ticks through the last key's time, inclusive. Example: a 62-tick
        // clip sampled every 2 ticks gives 32 frames.
        for (int t = 0; t <= total; t += steps) {
            int i = 0;
            while (i + 2 < keys.length && t > keys[i + 1].t) i++;
            Key a = keys[i], b = keys[i + 1];
            // Keys at equal times would divide by zero, so they jump straight to the later pose. u
            // is clamped to 0..1.
            double u = b.t == a.t ? 1
                : Math.min(1, Math.max(0, (double) (t - a.t) / (b.t - a.t)));
            // Snap keys use u squared, which starts slow and arrives at full speed into the key.
            // Other keys use smoothstep, which eases in and out.
            u = b.snap ? u * u : u * u * (3 - 2 * u);
            out.add(lerp(a.pose, b.pose, u).clearBlades());
        }
        return out;
    }

    private static int units(double deg) {
        // Degrees map to the 2048-unit circle and wrap into 0..2047. Example: 90 degrees gives 512
        // and -90 gives 1536.
        return ((int) Math.round(deg * 2048 / 360)) & 0x7ff;
    }

    private static int[] unitsOf(Pose p, int bone) {
        return new int[] {
            units(p.rot[bone][0]), units(p.rot[bone][1]),
            units(p.rot[bone][2])
        };
    }

    /** One FK step: rotate {@code pt} around pivot {@code pv} by angles. */
    private static double[] rotate(double[] pt, double[] pv, int[] a) {
        double x = pt[0] - pv[0], y = pt[1] - pv[1], z = pt[2] - pv[2];
        // Rotations are applied in the order z, then x, then y. Reordering them would change every
        // posed limb.
        if (a[2] != 0) { // z
            double sn = Math.sin(a[2] * UNIT_TO_RAD), cs = Math.cos(a[2] * UNIT_TO_RAD);
            double nx = x * cs + y * sn, ny = y * cs - x * sn;
            x = nx; y = ny;
        }
        if (a[0] != 0) { // x
            double sn = Math.sin(a[0] * UNIT_TO_RAD), cs = Math.cos(a[0] * UNIT_TO_RAD);
            double ny = y * cs - z * sn, nz = y * sn + z * cs;
            y = ny; z = nz;
        }
        if (a[1] != 0) { // y
            double sn = Math.sin(a[1] * UNIT_TO_RAD), cs = Math.cos(a[1] * UNIT_TO_RAD);
            double nx = x * cs + z * sn, nz = z * cs - x * sn;
            x = nx; z = nz;
        }
        return new double[] {x + pv[0], y + pv[1], z + pv[2]};
    }

    private static double[] xform(Pose p, int bone, double[] p0) {
        // Whole-body translation is applied before any rotation, matching how pivotWorld offsets
        // the root pivot.
        double[] pt = {p0[0] + p.dx, p0[1] + p.dy, p0[2] + p.dz};
        int[] chain = new int[BONES];
        int n = 0;
        // Collects the bone and its ancestors up to the pelvis. They are applied from the root
        // outward, so each parent's rotation carries its children.
        for (int b = bone; b >= 0; b = PARENT[b]) chain[n++] = b;
        // Each pivot is itself transformed by its parent chain, so rotations compose down the
        // hierarchy.
        for (int i = n - 1; i >= 0; i--)
            pt = rotate(pt, pivotWorld(p, chain[i]), unitsOf(p, chain[i]));
        return pt;
    }

    private static double[] pivotWorld(Pose p, int bone) {
        if (PARENT[bone] < 0)
            return new double[] {
                PIVOT[bone][0] + p.dx, PIVOT[bone][1] + p.dy,
                PIVOT[bone][2] + p.dz};
        return xform(p, PARENT[bone], PIVOT[bone]);
    }

    // =====================================================================
    // Frame + animation construction
    // =====================================================================

    private static SkinList buildSkinList() {
        int[] info = new int[LABEL_COUNT];
        int[][] groups = new int[LABEL_COUNT][];
        // The root label and the debris labels are type 1, which is translation. Type 0 labels
        // carry the pivot origin, and type 2 labels carry the rotations.
        info[LBL_ROOT] = 1;
        groups[LBL_ROOT] = ROT_GROUP[PELVIS].clone();
        for (int b = 0; b < BONES; b++) {
            // The origin labels move no vertices. They only set the pivot that the rotation label
            // after them turns about.
            info[1 + 2 * b] = 0; // origin label, no vertex group
            groups[1 + 2 * b] = new int[0];
            info[2 + 2 * b] = 2;
            groups[2 + 2 * b] = ROT_GROUP[b].clone();
        }
        for (int d = 0; d < DEBRIS.length; d++) {
            info[LBL_DEBRIS + d] = 1;
            groups[LBL_DEBRIS + d] = DEBRIS[d].clone();
        }
        return new SkinList(info, groups);
    }

    private static FrameReader frame(SkinList sl, Pose p, int delay) {
        int[] order = new int[LABEL_COUNT];
        int[] tx = new int[LABEL_COUNT], ty = new int[LABEL_COUNT],
            tz = new int[LABEL_COUNT];
        int i = 0;
        // The order here must match the label order in buildSkinList: root, then the origin and
        // rotation of each bone, then the debris slabs.
        order[i] = LBL_ROOT; tx[i] = (int) Math.round(p.dx);
        ty[i] = (int) Math.round(p.dy); tz[i] = (int) Math.round(p.dz); i++;
        for (int b = 0; b < BONES; b++) {
            double[] pv = pivotWorld(p, b);
            order[i] = 1 + 2 * b;
            tx[i] = (int) Math.round(pv[0]); ty[i] = (int) Math.round(pv[1]);
            tz[i] = (int) Math.round(pv[2]); i++;
            int[] r = unitsOf(p, b);
            order[i] = 2 + 2 * b;
            // The rotation label carries the angles in 2048 units in place of a translation.
            tx[i] = r[0]; ty[i] = r[1]; tz[i] = r[2]; i++;
        }
        for (int d = 0; d < DEBRIS.length; d++) {
            order[i] = LBL_DEBRIS + d;
            tx[i] = (int) Math.round(p.debris[d][0]);
            ty[i] = (int) Math.round(p.debris[d][1]);
            tz[i] = (int) Math.round(p.debris[d][2]); i++;
        }
        return FrameReader.createSynthetic(sl, order, tx, ty, tz, delay);
    }

    // ---- move authoring ---------------------------------------------

    /** Loose-limbed idle: weight shifts, arms hang and swing, breathing. */
    private static List<Pose> standPoses() {
        List<Pose> out = new ArrayList<Pose>();
        int n = 32;
        for (int i = 0; i < n; i++) {
            double ph = 2 * Math.PI * i / n;
            Pose p = neutral().lean(1.5 * Math.sin(ph))
                .twist(2.0 * Math.sin(ph * 2 * 0.5 + 1));
            p.arm(-1, 4 + 3 * Math.sin(ph + 0.6), 6 + 2 * Math.sin(ph));
            p.arm(1, 4 + 3 * Math.sin(ph + 2.2), 6 + 2 * Math.sin(ph + 1.5));
            p.rot[PELVIS][2] = 1.2 * Math.sin(ph); // hip shift
            p.dy = 1.2 * Math.sin(2 * ph); // breathing rise
            out.add(p.clearBlades());
        }
        return out;
    }

    /** A heavy striding walk — opposite arms counterswing. */
    private static List<Pose> walkPoses() {
        List<Pose> out = new ArrayList<Pose>();
        int n = 20;
        for (int i = 0; i < n; i++) {
            double ph = 2 * Math.PI * i / n;
            double s = Math.sin(ph);
            Pose p = neutral();
            p.leg(-1, 22 * s, 6 + 26 * Math.max(0, Math.cos(ph)))
                .leg(1, -22 * s, 6 + 26 * Math.max(0, -Math.cos(ph)));
            p.lean(5).twist(-6 * s);
            p.rot[PELVIS][2] = 3 * s;
            p.arm(-1, 4 - 14 * s, 8).arm(1, 4 + 14 * s, 8);
            // The body rises most when cos is 0 and drops when a foot plants, so it bobs twice per
            // cycle.
            p.dy = 3 - 4 * Math.abs(Math.cos(ph)); // weight plants, lifts
            out.add(p.clearBlades());
        }
        return out;
    }

    /** Overhead cleave: wind-up, the impact at 30, follow-through. */
    private static List<Pose> cleavePoses() {
        Pose n = neutral();
        Pose wind = n.copy().twist(28).lean(-8).arm(1, 150, 34)
            .arm(-1, 20, 18).crouch(4);
        Pose strike = n.copy().twist(-30).lean(16).arm(1, 52, -12)
            .arm(-1, -10, 16).crouch(14);
        Pose follow = n.copy().twist(-36).lean(18).arm(1, 30, -18)
            .arm(-1, -14, 14).crouch(16);
        return sample(new Key[] {
            new Key(0, n.copy()), new Key(14, wind.copy().arm(1, 120, 30)),
            new Key(22, wind), new Key(CLEAVE_IMPACT, strike, true),
            new Key(38, follow), new Key(52, n.copy().twist(-8).crouch(4)),
            new Key(62, n.copy())}, 2);
    }

    /** Blades raised and crossed — the raised-block hold. */
    private static Pose blockPose() {
        return neutral().arm(-1, 128, -30).arm(1, 136, -36).lean(-8).crouch(10);
    }

    private static List<Pose> blockPoses() {
        Pose n = neutral();
        return sample(new Key[] {
            new Key(0, n.copy()), new Key(8, blockPose()),
            new Key(16, blockPose()), new Key(26, n.copy())}, 2);
    }

    /** The long guarded stand around the block: sway and glance-breaths. */
    private static List<Pose> guardPoses() {
        Pose n = neutral(), b = blockPose();
        List<Key> keys = new ArrayList<Key>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(10, b));
        // The guard hold alternates a small lean and twist every 8 ticks up to tick 110, then
        // returns to neutral at 126.
        for (int t = 18; t <= 110; t += 8) {
            keys.add(new Key(t, b.copy()
                .lean(-6 + ((t / 8) % 2 == 0 ? 1.5 : -1.5))
                .twist(((t / 8) % 2 == 0) ? 1 : -1)));
        }
        keys.add(new Key(126, n.copy()));
        return sample(keys.toArray(new Key[0]), 2);
    }

    /** Stagger, kneel, tilting fall, then break into tumbling stonework. */
    private static List<Pose> deathPoses() {
        Pose n = neutral();
        Pose stagger = n.copy().tilt(-8).lean(-10).arms(18, 22).crouch(6);
        Pose kneel = n.copy().lean(12).arms(10, 20).crouch(46);
        Pose fall = n.copy().tilt(50).lean(14).arms(22, 76)
            .leg(-1, 12, 30).leg(1, 12, 30);
        fall.dy = 40;
        Pose broken = n.copy().tilt(86).lean(4).arms(8, 84)
            .leg(-1, -4, 6).leg(1, -4, 6);
        broken.dy = 56;
        // Stonework rolling out across the floor.
        broken.piece(0, 0, 4, -22)         // torso settling flat
            .piece(1, -26, 10, -6)          // arm tumbles left
            .piece(2, 30, 12, -10)          // arm tumbles right
            .piece(3, -10, 36, 14)          // legs slump
            .piece(4, 12, 36, 18)
            .piece(5, 0, 30, 8);
        return sample(new Key[] {
            new Key(0, n.copy()), new Key(14, stagger), new Key(34, kneel),
            new Key(64, fall, true), new Key(84, broken, true),
            new Key(100, broken.copy())}, 2);
    }

    /** Gathering the cataclysm: raise, hold the channel, crouch to slam. */
    private static List<Pose> channelPoses() {
        Pose n = neutral();
        Pose gather = n.copy().arms(70, 80).lean(-12).root(0, -6, 0);
        Pose high = n.copy().arms(110, 70).lean(-14).root(0, -8, 0);
        Pose drive = n.copy().arms(40, 26).lean(28).crouch(34);
        return sample(new Key[] {
            new Key(0, n.copy()), new Key(18, gather), new Key(40, high),
            new Key(52, drive, true), new Key(76, drive.copy().lean(30)),
            new Key(96, n.copy())}, 2);
    }

    /** Earth-sink: crouch, sink through the floor, then erupt upward. */
    private static List<Pose> earthsinkPoses() {
        Pose n = neutral();
        Pose low = n.copy().arms(150, 20).lean(14).crouch(30);
        // The sink is a pure body drop of 250 units below the floor, and the crouch angles from
        // low are kept.
        Pose sunk = low.copy(); sunk.dy = 250;
        Pose burst = n.copy().arms(120, 80).lean(-16).root(0, -18, 0);
        return sample(new Key[] {
            new Key(0, n.copy()), new Key(20, low), new Key(44, sunk, true),
            new Key(96, sunk.copy()), new Key(118, burst),
            new Key(136, n.copy().arms(60, 40)),
            new Key(150, n.copy())}, 2);
    }

    /** Cataclysm: raised tremble, then the slam at 90, eased into the
     *  slam key. */
    private static List<Pose> cataclysmPoses() {
        Pose n = neutral();
        Pose up = n.copy().arms(168, 18).lean(-12).root(0, -6, 0);
        Pose slam = n.copy().arms(62, 10).lean(32).crouch(30);
        List<Key> keys = new ArrayList<Key>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(22, up));
        // Tremble keys at 30..70 alternate the arm raise by ±3 degrees before the final raise at
        // 78 and the slam key at 90, which is CATACLYSM_IMPACT.
        for (int t = 30; t <= 70; t += 8)
            keys.add(new Key(t, up.copy().arms(168 + ((t / 8) % 2 == 0 ? 3 : -3), 18)));
        keys.add(new Key(78, up.copy().arms(178, 14).lean(-16)));
        keys.add(new Key(CATACLYSM_IMPACT, slam, true));
        keys.add(new Key(104, slam.copy().lean(34)));
        keys.add(new Key(128, n.copy()));
        return sample(keys.toArray(new Key[0]), 2);
    }

    /** Shard thrust: arm whips straight at the target. */
    private static List<Pose> shardPoses() {
        Pose n = neutral();
        Pose draw = n.copy().twist(24).arm(-1, 40, 10).arm(1, 14, 12).lean(-4);
        Pose thrust = n.copy().twist(-22).arm(-1, 92, -6).arm(1, -6, 10)
            .lean(10).crouch(10);
        return sample(new Key[] {
            new Key(0, n.copy()), new Key(16, draw), new Key(SHARD_RELEASE, thrust, true),
            new Key(38, thrust.copy().arm(-1, 86, -6)),
            new Key(56, n.copy())}, 2);
    }

    // =====================================================================
    // Registration
    // =====================================================================

    private static int[] append(List<FrameReader> all, SkinList sl,
            List<Pose> poses, int delay) {
        int[] ids = new int[poses.size()];
        for (int i = 0; i < ids.length; i++) {
            // Frame ids pack the file id into the high 16 bits and the frame's index in the shared
            // list into the low 16, so clips appended later get higher indices. Example: the first
            // frame is (4991 << 16) | 0.
            ids[i] = ((FRAME_FILE & 0xffff) << 16) | all.size();
            all.add(frame(sl, poses.get(i), delay));
        }
        return ids;
    }

    private static boolean reg(int animId, int[] frameIds, int delay,
            int loopCycle, int skeleton) {
        int[] delays = new int[frameIds.length];
        Arrays.fill(delays, delay);
        return Animation.registerCustom(animId, frameIds, delays,
            loopCycle, skeleton);
    }

    private static boolean registerAnimations() {
        SkinList sl = buildSkinList();
        List<FrameReader> all = new ArrayList<FrameReader>();
        // The delay passed to append must match the one given to reg for the same clip.
        int[] stand = append(all, sl, standPoses(), 4);
        int[] walk = append(all, sl, walkPoses(), 3);
        int[] cleave = append(all, sl, cleavePoses(), 2);
        int[] block = append(all, sl, blockPoses(), 2);
        int[] death = append(all, sl, deathPoses(), 2);
        int[] channel = append(all, sl, channelPoses(), 2);
        int[] earth = append(all, sl, earthsinkPoses(), 2);
        int[] cata = append(all, sl, cataclysmPoses(), 2);
        int[] shard = append(all, sl, shardPoses(), 2);
        int[] guard = append(all, sl, guardPoses(), 2);
        // Effect frames are appended after all body clips and share the same frame file, so their
        // indices continue where the guard clip's frames end.
        KharosEffects.Clips fx = KharosEffects.appendFrames(all, FRAME_FILE);
        // Every frame, including the effect frames appended above, must be in the list before this
        // call, because the ids handed out by append index into it.
        if (!FrameReader.registerSynthetic(FRAME_FILE,
                all.toArray(new FrameReader[0])))
            return false;
        // Non-short-circuit & so every clip is registered even after one fails, while ok still
        // ends up false if any of them failed.
        boolean ok = reg(ANIM_STAND, stand, 4, -1, 5)
            & reg(ANIM_WALK, walk, 3, -1, 5)
            & reg(ANIM_CLEAVE, cleave, 2, -1, 6)
            & reg(ANIM_BLOCK, block, 2, -1, 6)
            & reg(ANIM_DEATH, death, 2, 1, 10)
            & reg(ANIM_CHANNEL, channel, 2, -1, 8)
            & reg(ANIM_EARTHSINK, earth, 2, -1, 9)
            & reg(ANIM_CATACLYSM, cata, 2, -1, 8)
            & reg(ANIM_SHARD, shard, 2, -1, 6)
            & reg(ANIM_GUARD, guard, 2, -1, 8)
            & KharosEffects.registerAnimations(fx);
        // Spot animations are registered only once every clip registered, since they rely on the
        // effect animations.
        if (ok) KharosEffects.registerSpotAnims();
        return ok;
    }
}
