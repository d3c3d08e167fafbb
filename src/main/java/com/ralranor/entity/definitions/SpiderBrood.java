/*
 * Defines four spider NPC variants by filling NPC definitions, registering procedurally built
 * meshes as lazy model suppliers, and generating every animation frame in code. A 21-bone skeleton
 * lives in static tables. Pose objects hold per-bone rotations in degrees, and Key lists are
 * sampled into per-tick poses. frame turns each pose into label-driven synthetic frames under one
 * shared frame file. ensureRegistered is the entry point and may be called repeatedly: models
 * register once, animations wait for the animation and frame tables, and spot anims wait for entry
 * 0 of the spot-anim cache.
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
 * Four spider NPC variants (venom, blood, frost, void) with
 * procedurally built models, synthetic skeletal animations and
 * custom effect graphics, built on the InfernalOverlord mesh
 * helpers.
 */
public final class SpiderBrood {

    /** NPC ids of the four variants. */
    public static final int VENOM = 14213, BLOOD = 14214,
        FROST = 14215, VOID = 14216;

    /** Synthetic animation ids. */
    public static final int ANIM_STAND = 30190, ANIM_WALK = 30191,
        ANIM_BITE = 30192, ANIM_SPIT = 30193, ANIM_CAST = 30194,
        ANIM_HIT = 30195, ANIM_DEATH = 30196;

    /** Ticks at which the bite lands and the spit/cast release. */
    public static final int BITE_IMPACT = 30, SPIT_RELEASE = 26,
        CAST_RELEASE = 44;

    /** Attached effect spot anims (one model graphic each). */
    public static final int GFX_ACID = 3100, GFX_ACID_HIT = 3101,
        GFX_VOID = 3102, GFX_VOID_HIT = 3103,
        GFX_FROST = 3104, GFX_FROST_HIT = 3105;
    /**
     * Effect index e (0..5) maps to spot anim FIRST_GFX + e, model FIRST_FX_MODEL + e and
     * animation FIRST_FX_ANIM + e; for example e = 2 gives spot anim 3102, model 199956 and
     * animation 30202.
     */
    private static final int FIRST_GFX = GFX_ACID,
        GFX_COUNT = 6;
    private static final int FIRST_FX_ANIM = 30200;
    /**
     * Spider variant v uses model FIRST_MODEL + v, so the four bodies take 199950 to 199953 and
     * the effect models start right after, at 199954.
     */
    private static final int FIRST_MODEL = 199_950,
        FIRST_FX_MODEL = 199_954;
    /**
     * Every synthetic frame id packs this file number into the upper 16 bits and the frame's index
     * in the shared frame list into the lower 16.
     */
    private static final int FRAME_FILE = 4994;

    private static int hsl(int h, int s, int l) {
        return InfernalOverlord.hsl(h, s, l);
    }

    /** Palette slots: body, shell, underside, glow, dim glow,
     *  eyes. */
    private static final int[][] PALETTES = {
        // Venomfang.
        { hsl(21, 2, 13), hsl(21, 1, 24), hsl(21, 1, 7),
          hsl(20, 7, 80), hsl(20, 7, 54), hsl(19, 6, 104) },
        // Bloodfang.
        { hsl(0, 4, 15), hsl(0, 3, 27), hsl(0, 3, 8),
          hsl(1, 7, 72), hsl(0, 7, 48), hsl(3, 6, 102) },
        // Frostfang.
        { hsl(38, 2, 42), hsl(38, 1, 66), hsl(38, 2, 20),
          hsl(36, 7, 96), hsl(37, 6, 72), hsl(35, 4, 116) },
        // Voidfang.
        { hsl(50, 4, 15), hsl(50, 3, 27), hsl(50, 3, 8),
          hsl(49, 7, 78), hsl(50, 7, 52), hsl(48, 5, 106) },
    };
    /**
     * Indices into each palette row, in the slot order listed above.
     */
    private static final int BODY = 0, SHELL = 1, UNDER = 2,
        GLOW = 3, DIM = 4, EYE = 5;

    // ------------------------------------------------------
    // Skeleton: 21 bones (model-bone ids). Bones 5+2k/6+2k are
    // leg k's femur/tibia. Leg k = 2*pair + (k % 2); even legs
    // are left (-x), odd legs right; pair 0 = front.
    // ------------------------------------------------------
    private static final int ROOT = 0, CEPH = 1, ABDO = 2,
        FANG_L = 3, FANG_R = 4, LEGS = 8, BONES = 5 + 2 * LEGS;
    /**
     * Parent of each bone, with -1 only for ROOT; filled by the static block below before the
     * label tables read it.
     */
    private static final int[] PARENT = new int[BONES];
    /**
     * Rest pivot of each bone in model coordinates, where height and forward are negated as in
     * vec.
     */
    private static final double[][] PIVOT = new double[BONES][];
    /**
     * Yaw in degrees that aligns a leg bone's frame with its leg. It is zero for the five body
     * bones, and that zero decides whether a bone gets the extra yaw labels.
     */
    private static final double[] FRAME_YAW = new double[BONES];
    /**
     * Outward angle in degrees of each leg pair, indexed by k / 2, running from the front pair
     * (34) to the rear pair (146).
     */
    private static final double[] LEG_ANGLE =
        { 34, 72, 108, 146 };
    /**
     * Per-pair multiplier on the forward reach of knee and foot; the front pair reaches farthest.
     */
    private static final double[] LEG_LENGTH =
        { 1.12, 1.0, 0.98, 1.06 };
    private static final double HIP_H = 66;
    static {
        // Every bone starts as a child of ROOT. Only the abdomen, the fangs and the tibias are
        // reparented below, so the femurs and the cephalothorax hang directly off ROOT.
        Arrays.fill(PARENT, ROOT);
        PARENT[ROOT] = -1;
        PARENT[ABDO] = CEPH;
        PARENT[FANG_L] = CEPH;
        PARENT[FANG_R] = CEPH;
        PIVOT[ROOT] = vec(0, 0, 0);
        PIVOT[CEPH] = vec(0, 70, 18);
        PIVOT[ABDO] = vec(0, 76, -20);
        PIVOT[FANG_L] = vec(-10, 62, 84);
        PIVOT[FANG_R] = vec(10, 62, 84);
        // Each leg bone works in a frame yawed to the leg's
        // direction.
        for (int k = 0; k < LEGS; k++) {
            // Left legs (side -1) get a positive yaw and right legs a negative one: leg 0 gets 34
            // degrees, leg 1 gets -34 and leg 7 gets -146. A leg's femur and tibia share the same
            // yaw.
            FRAME_YAW[femur(k)] = FRAME_YAW[tibia(k)]
                = -side(k) * LEG_ANGLE[k / 2];
            PARENT[tibia(k)] = femur(k);
        }
        // This second loop is required because knee and foot come from restPoint, which rotates by
        // the femur's FRAME_YAW. Every yaw must therefore be set before any pivot is computed.
        for (int k = 0; k < LEGS; k++) {
            PIVOT[femur(k)] = hip(k);
            PIVOT[tibia(k)] = knee(k);
        }
    }
    /**
     * Leg k's femur and tibia bone ids: leg 3 uses bones 11 and 12, and leg 7 uses the last two,
     * 19 and 20.
     */
    private static int femur(int k) { return 5 + 2 * k; }
    private static int tibia(int k) { return 6 + 2 * k; }
    /**
     * Even legs return -1 (left, negative x) and odd legs +1.
     */
    private static int side(int k) { return k % 2 == 0 ? -1 : 1; }
    /** Model point from (x, height, forward); height and
     *  forward are stored negated. */
    private static double[] vec(double x, double h, double f) {
        // Negating height and forward means a higher point has a smaller y, and the front of the
        // spider lies toward negative z.
        return new double[] { x, -h, -f };
    }
    /**
     * Hips sit on an oval around the body. Leg 0, at 34 degrees, gets x of about -19, height 66
     * and forward of about 47.5.
     */
    private static double[] hip(int k) {
        double a = Math.toRadians(LEG_ANGLE[k / 2]);
        return vec(side(k) * 34 * Math.sin(a), HIP_H,
            16 + 38 * Math.cos(a));
    }
    /**
     * Shared by knee and foot. It raises the hip point by up and pushes it forward by fwd times
     * the pair's length. It then yaws the result about the hip so the offset points along the leg.
     */
    private static double[] restPoint(int k, double up,
                                      double fwd) {
        double[] h = hip(k);
        double l = LEG_LENGTH[k / 2];
        // Offset from the hip, then rotated by the leg's frame
        // yaw about the hip.
        double[] loc = { h[0], h[1] - up, h[2] - fwd * l };
        // The yaw goes through units, so it is rounded to the same 2048-per-turn grid that the
        // frames use.
        return rotate(loc, h,
            new int[] { 0, units(FRAME_YAW[femur(k)]), 0 });
    }
    private static double[] knee(int k) {
        // The knee sits 54 above the hip (height 120) and 60 forward before scaling by the pair's
        // length; for leg 0 the forward reach is 67.2.
        return restPoint(k, 54, 60);
    }
    /**
     * The foot reaches 116 forward along the leg before scaling, which is 129.92 for the front
     * pair.
     */
    private static double[] foot(int k) {
        // A negative up of -HIP_H drops the foot by HIP_H, putting it at height 0.
        return restPoint(k, -HIP_H, 116); // at ground level
    }

    /**
     * True when b lies on d's parent chain, d itself included: isDescendant(6, 5) and
     * isDescendant(6, ROOT) are true, while isDescendant(5, 6) is false.
     */
    private static boolean isDescendant(int d, int b) {
        for (int x = d; x >= 0; x = PARENT[x])
            if (x == b) return true;
        return false;
    }

    // ------------------------------------------------------
    // NPC definitions.
    // ------------------------------------------------------

    public static void apply(NPCDef npc, int id) {
        // Registration runs first, so the model and animation ids set below are backed by
        // registered data whenever registration has succeeded.
        ensureRegistered();
        // id must be one of VENOM to VOID. Variant 0..3 indexes the arrays below and picks the
        // palette-built model; any other id indexes outside the arrays and throws.
        int variant = id - VENOM;
        npc.name = (new String[] {
            "Venomfang Spider", "Bloodfang Spider",
            "Frostfang Spider", "Voidfang Spider" })[variant];
        npc.description = (new String[] {
            "It drips with glowing venom.",
            "Its fangs are stained red.",
            "Frost clings to its steel-grey plates.",
            "Something from the void looks out through its eyes."
        })[variant];
        npc.combatLevel = (new int[] { 380, 420, 460, 440 })[variant];
        npc.actions = new String[] { null, "Attack", null, null, null };
        npc.models = new int[] { FIRST_MODEL + variant };
        npc.standAnim = ANIM_STAND;
        npc.walkAnim = ANIM_WALK;
        // Running reuses the walk clip.
        npc.runAnim = ANIM_WALK;
        npc.squaresNeeded = 2;
        npc.preciseHover = true;
        npc.sizeXZ = 128;
        npc.sizeY = 128;
        npc.drawMinimapDot = true;
    }

    /**
     * Synchronized so concurrent callers cannot register twice. Each stage sets its flag only
     * after it succeeds, so a stage that fails is retried on the next call.
     */
    public static synchronized void ensureRegistered() {
        if (!modelsRegistered) {
            for (int v = 0; v < PALETTES.length; v++) {
                // v is copied to a local because a lambda can capture only an effectively final
                // variable. The supplier builds the mesh only when the model is requested.
                int pal = v;
                Model.customModels.put(FIRST_MODEL + v,
                    () ->
                        InfernalOverlord.build(
                            buildSpider(PALETTES[pal])));
            }
            for (int e = 0; e < GFX_COUNT; e++) {
                int fx = e;
                Model.customModels.put(FIRST_FX_MODEL + e,
                    () ->
                        InfernalOverlord.build(buildEffect(fx)));
            }
            modelsRegistered = true;
        }
        // Animations wait until both the animation table and the frame list exist. If
        // registerAnimations returns false, the flag stays clear and the whole clip set is rebuilt
        // on the next call.
        if (!animationsRegistered && Animation.anims != null
            && FrameReader.animationlist != null) {
            animationsRegistered = registerAnimations();
        }
        // Spot anims are retried on each call until the spot-anim cache exists.
        if (animationsRegistered && !spotAnimsRegistered) registerSpotAnims();
    }
    /**
     * Stage flags, written only by ensureRegistered and registerSpotAnims.
     */
    private static boolean modelsRegistered,
        animationsRegistered, spotAnimsRegistered;

    // ------------------------------------------------------
    // Geometry: latitude/longitude ellipsoid lobes, colored
    // by a shade callback reading the surface position in the
    // lobe's local frame.
    // ------------------------------------------------------

    /** shade(u, v, f): u -1=left..+1=right, v -1=bottom..+1=top,
     *  f -1=rear..+1=front. */
    private interface Shade {
        int at(double u, double v, double f);
    }

    /**
     * Builds a latitude/longitude sphere around c, scaled by rx sideways, rh in height and rf
     * forward. Rings run from the top pole (i = 0) to the bottom pole (i = lat), and each pole is
     * a single vertex. So lat 6 with lon 12 gives 62 vertices and 120 triangles. Every vertex is
     * tagged with the mesh's current bone.
     */
    private static void ellipsoid(InfernalOverlord.Mesh m,
                                  double[] c, double rx,
                                  double rh, double rf,
                                  int lat, int lon,
                                  Shade shade) {
        int[][] ring = new int[lat + 1][];
        for (int i = 0; i <= lat; i++) {
            double t = Math.PI * i / lat;
            // h is the ring's height offset, rh at the top and -rh at the bottom. Subtracting it
            // from c[1] raises the point because heights are stored negated.
            double h = Math.cos(t) * rh;
            double r = Math.sin(t);
            ring[i] = new int[i == 0 || i == lat ? 1 : lon];
            for (int j = 0; j < ring[i].length; j++) {
                // Alternate rings are offset by half a step.
                double a = 2 * Math.PI * j / lon
                    + (i % 2) * Math.PI / lon;
                // The index is taken before the add, so the triangle pass below can refer to this
                // vertex.
                ring[i][j] = m.verts.size();
                m.verts.add(new int[] {
                    (int) Math.round(c[0]
                        + rx * r * Math.cos(a)),
                    (int) Math.round(c[1] - h),
                    (int) Math.round(c[2]
                        - rf * r * Math.sin(a)),
                    m.bone, 0 });
            }
        }
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int[] r0 = ring[i], r1 = ring[i + 1];
                // The single-vertex top ring fans out to the next ring, and the bottom pole fans
                // in from the ring above it. Every other row splits each quad into two triangles.
                // The % lon wraps the last column back to the first.
                if (r0.length == 1) {
                    face(m, c, r0[0], r1[j],
                        r1[(j + 1) % lon], rx, rh, rf,
                        shade);
                } else if (r1.length == 1) {
                    face(m, c, r0[j], r0[(j + 1) % lon],
                        r1[0], rx, rh, rf, shade);
                } else {
                    face(m, c, r0[j], r0[(j + 1) % lon],
                        r1[(j + 1) % lon], rx, rh, rf,
                        shade);
                    face(m, c, r0[j], r1[(j + 1) % lon],
                        r1[j], rx, rh, rf, shade);
                }
            }
        }
    }

    /**
     * Adds one triangle coloured by shade at its centroid. The centroid is taken relative to c and
     * divided by the radii, so each shade input lies roughly in -1..1.
     */
    private static void face(InfernalOverlord.Mesh m,
                             double[] c, int a, int b, int d,
                             double rx, double rh,
                             double rf, Shade shade) {
        int[] A = m.verts.get(a), B = m.verts.get(b),
            D = m.verts.get(d);
        // The centroid's offset from the center doubles as the outward direction for the winding
        // test.
        double cx = (A[0] + B[0] + D[0]) / 3.0 - c[0];
        double cy = (A[1] + B[1] + D[1]) / 3.0 - c[1];
        double cz = (A[2] + B[2] + D[2]) / 3.0 - c[2];
        double ux = B[0] - A[0], uy = B[1] - A[1],
            uz = B[2] - A[2];
        double wx = D[0] - A[0], wy = D[1] - A[1],
            wz = D[2] - A[2];
        // The cross product of the two edges gives the face normal.
        double nx = uy * wz - uz * wy,
            ny = uz * wx - ux * wz,
            nz = ux * wy - uy * wx;
        // Corners are rounded to integers, so a thin triangle near a pole can become collinear;
        // one with a zero normal is dropped.
        if (nx == 0 && ny == 0 && nz == 0) return;
        // Wind the triangle so it faces away from the center.
        if (nx * cx + ny * cy + nz * cz < 0) {
            // Swapping b and d reverses the winding, so every kept triangle has its normal
            // pointing away from the center.
            int t = b;
            b = d;
            d = t;
        }
        // Height and forward are negated back, so shade sees v = +1 at the top and f = +1 at the
        // front.
        m.tris.add(new int[] { a, b, d,
            shade.at(cx / rx, -cy / rh, -cz / rf), 0, 0 });
    }

    /** Converts a model point back to (x, height, forward) for
     *  the mesh builder. */
    private static double[] loc(double[] mp) {
        return InfernalOverlord.p(mp[0], -mp[1], -mp[2]);
    }

    /**
     * Linear interpolation between model points; u = 0.55 gives a point just past the middle from
     * a to b.
     */
    private static double[] lerp3(double[] a, double[] b,
                                  double u) {
        return new double[] { a[0] + (b[0] - a[0]) * u,
            a[1] + (b[1] - a[1]) * u,
            a[2] + (b[2] - a[2]) * u };
    }

    // ------------------------------------------------------
    // The spider model.
    // ------------------------------------------------------

    static InfernalOverlord.Mesh buildSpider(int[] p) {
        // m.bone is reassigned before each part, so ellipsoid tags head, abdomen and leg vertices
        // with the bone that should move them.
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
        m.bone = CEPH;
        // Low cephalothorax: flat, armored, slung forward.
        ellipsoid(m, vec(0, 72, 20), 40, 25, 46, 6, 12,
            (u, v, f) -> v < -0.2 ? p[UNDER]
                : Math.abs(u) < 0.16 && v > 0.5 ? p[DIM]
                    : v > 0.55 ? p[SHELL] : p[BODY]);
        // Head block up forward.
        ellipsoid(m, vec(0, 76, 62), 27, 21, 25, 5, 10,
            (u, v, f) -> v < -0.3 ? p[UNDER]
                : v > 0.6 ? p[SHELL] : p[BODY]);
        // Eight eyes, four per side, with small spikes above.
        double[][] eyes = {
            { 9, 80, 86, 6.5 }, { -9, 80, 86, 6.5 },
            { 19, 84, 80, 4.5 }, { -19, 84, 80, 4.5 },
            { 5, 92, 78, 3.5 }, { -5, 92, 78, 3.5 },
            { 24, 76, 70, 3.0 }, { -24, 76, 70, 3.0 } };
        // Each eye row holds x, height, forward and size; the rows come in pairs mirrored across
        // x.
        for (double[] e : eyes)
            m.octa(InfernalOverlord.p(e[0], e[1], e[2]), e[3],
                1.0, p[EYE]);
        // Three spikes per side, rising and sweeping back as k grows; only the first one on each
        // side is dim-glow coloured.
        for (int s = -1; s <= 1; s += 2)
            for (int k = 0; k < 3; k++)
                m.spike(
                    InfernalOverlord.p(s * (16 + 6 * k),
                        90 - 4 * k, 34 - 14 * k),
                    InfernalOverlord.p(s * (26 + 8 * k),
                        112 - 4 * k, 24 - 16 * k),
                    4, k == 0 ? p[DIM] : p[SHELL]);
        // Fangs, each on its own bone.
        for (int s = -1; s <= 1; s += 2) {
            // s = -1 is the left fang at negative x, matching FANG_L's pivot.
            m.bone = s < 0 ? FANG_L : FANG_R;
            double[] base = InfernalOverlord.p(s * 10, 64, 84);
            double[] mid = InfernalOverlord.p(s * 9, 44, 98);
            double[] tip = InfernalOverlord.p(s * 6, 24, 103);
            m.segment(base, mid, 7, 5, p[SHELL]);
            m.spike(mid, tip, 4, p[GLOW]);
        }
        // Neck bridges body to the big abdomen.
        m.bone = ABDO;
        m.segment(InfernalOverlord.p(0, 74, -4),
            InfernalOverlord.p(0, 80, -30), 12, 14, p[BODY]);
        // Abdomen: banded shell, verts bound to the abdomen
        // bone so clips articulate them.
        ellipsoid(m, vec(0, 96, -78), 58, 50, 72, 10, 16,
            (u, v, f) -> {
                // Dark underside; glowing bands and a spine
                // stripe across the top.
                if (v < -0.35) return p[UNDER];
                // Above v = 0.10, band mixes the front-to-back position with distance from the
                // spine. Adding 8 keeps the sum positive, because f * 2.6 can reach -2.6 and
                // Java's % keeps the sign. For example, f = 0.4 with u = 0 gives 9.04, so band is
                // 0.04 and the face is GLOW; f = 0.5 gives 0.3 and falls through.
                if (v > 0.10) {
                    double band = ((f * 2.6 + Math.abs(u) * 1.8
                        + 8.0) % 1.0);
                    if (band < 0.22 && Math.abs(u) < 0.75)
                        return band < 0.11 ? p[GLOW] : p[DIM];
                    // A narrow glowing stripe runs down the spine and stops short of the front.
                    if (Math.abs(u) < 0.09 && f < 0.7)
                        return p[GLOW];
                }
                return v > 0.6 ? p[SHELL] : p[BODY];
            });
        // Dorsal spikes along the abdomen.
        for (int k = 0; k < 4; k++) {
            // Spikes step back 26 at a time and drop by 4.8 times k squared, giving heights 140,
            // 135.2, 120.8 and 96.8.
            double f = -46 - 26 * k;
            double h = 140 - 8 * k * k * 0.6;
            m.spike(InfernalOverlord.p(0, h - 6, f),
                InfernalOverlord.p(0, h + 16, f - 8), 5,
                k % 2 == 0 ? p[GLOW] : p[DIM]);
        }
        // Eight legs: two-bone chains from the hips.
        for (int k = 0; k < LEGS; k++) {
            // Legs use the same hip, knee and foot points that seed the skeleton pivots, so the
            // mesh and the rig line up.
            double[] h = hip(k), kn = knee(k), ft = foot(k);
            m.bone = femur(k);
            m.segment(loc(h), loc(kn), 10, 8, p[BODY]);
            // The femur spike starts 55% of the way down the femur and points 18 higher and
            // slightly further along the leg.
            double[] mid = lerp3(h, kn, 0.55);
            m.spike(loc(mid),
                loc(new double[] { mid[0] + (kn[0] - h[0])
                    * 0.10, mid[1] - 18,
                    mid[2] + (kn[2] - h[2]) * 0.10 }),
                3.5, p[SHELL]);
            // The knee boss belongs to the tibia, so it follows the lower leg.
            m.bone = tibia(k);
            m.octa(loc(kn), 9, 1, p[DIM]); // knee boss
            // The tibia is split at 62% and 90% toward the foot: a thick shank, then a thinner
            // end, then a glowing claw spike reaching the ground.
            double[] band = lerp3(kn, ft, 0.62);
            double[] claw = lerp3(kn, ft, 0.9);
            m.segment(loc(kn), loc(band), 8, 6, p[BODY]);
            m.segment(loc(band), loc(claw), 5.5, 3.5,
                p[DIM]);
            m.spike(loc(claw), loc(ft), 3.2, p[GLOW]);
        }
        return m;
    }

    /** Attached graphics: 0 acid, 1 acid impact, 2 void,
     *  3 void impact, 4 frost, 5 frost impact. */
    static InfernalOverlord.Mesh buildEffect(int e) {
        // Effects 0-1 use the venom palette, 2-3 the void palette and 4-5 the frost palette.
        int[] p = PALETTES[e < 2 ? 0 : e < 4 ? 3 : 2];
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
        // Effect parts go on bone 0, the only group that the effect frames rotate and scale.
        m.bone = 0;
        // Odd effect indices are impacts and even ones are travel graphics.
        boolean burst = e % 2 == 1;
        if (!burst) {
            // Travel graphics: a core with a ring of spikes.
            m.octa(InfernalOverlord.p(0, 0, 0),
                e == 4 ? 10 : 14, 1, p[EYE]);
            for (int k = 0; k < 6; k++) {
                double a = 2 * Math.PI * k / 6.0;
                // Spike directions lie on a ring tilted by the 0.7 factor on the height axis.
                double[] dir = { Math.cos(a), Math.sin(a) * 0.7,
                    Math.sin(a) };
                // The frost travel graphic gets a smaller core with longer, thinner spikes.
                double len = e == 4 ? 30 : 22;
                m.spike(
                    InfernalOverlord.p(dir[0] * 6,
                        dir[1] * 6, dir[2] * 6),
                    InfernalOverlord.p(dir[0] * len,
                        dir[1] * len, dir[2] * len),
                    e == 4 ? 4 : 6, k % 2 == 0 ? p[GLOW]
                        : p[DIM]);
            }
        } else {
            // Impact graphics: a blast ring of spikes.
            m.octa(InfernalOverlord.p(0, 12, 0), 12, 1, p[EYE]);
            // Eight spikes radiate from radius 8 to radius 48; odd ones tip higher, at 34 instead
            // of 18.
            for (int k = 0; k < 8; k++) {
                double a = 2 * Math.PI * k / 8.0;
                m.spike(
                    InfernalOverlord.p(Math.cos(a) * 8, 6,
                        Math.sin(a) * 8),
                    InfernalOverlord.p(Math.cos(a) * 48,
                        18 + (k % 2) * 16, Math.sin(a) * 48),
                    6, k % 2 == 0 ? p[GLOW] : p[DIM]);
            }
        }
        return m;
    }

    // ------------------------------------------------------
    // Frames: synthetic frames over a per-bone label rig, plus
    // effect frames for the spot anims.
    // ------------------------------------------------------

    // Label layout: root translation; per bone a pivot and one
    // rotation (three for yawed leg bones); then scale pivot
    // and scale.
    private static final int LBL_ROOT = 0;
    /**
     * The first label of each bone is its pivot label; its rotation labels follow directly.
     */
    private static final int[] LBL_BONE = new int[BONES];
    private static final int LBL_SCALE_PIVOT, LBL_SCALE,
        LABEL_COUNT;
    /**
     * Bones moved by each bone's rotation, the bone itself included. ROT_GROUP[ROOT] holds all 21
     * bones, ROT_GROUP[CEPH] is {1, 2, 3, 4}, and a femur's group is the femur plus its tibia.
     */
    private static final int[][] ROT_GROUP = new int[BONES][];
    static {
        for (int b = 0; b < BONES; b++) {
            List<Integer> all = new ArrayList<>();
            for (int d = 0; d < BONES; d++)
                if (isDescendant(d, b)) all.add(d);
            ROT_GROUP[b] = new int[all.size()];
            for (int i = 0; i < all.size(); i++)
                ROT_GROUP[b][i] = all.get(i);
        }
        // Label 0 is the root translation. A bone with no yaw takes 2 labels (pivot and rotation),
        // and a yawed leg bone takes 4 (pivot, undo yaw, rotation, redo yaw). The body bones use
        // labels 1..10 and the leg bones 11..74, giving a scale pivot of 75, a scale of 76 and
        // LABEL_COUNT of 77.
        int n = 1;
        for (int b = 0; b < BONES; b++) {
            LBL_BONE[b] = n;
            n += FRAME_YAW[b] != 0 ? 4 : 2;
        }
        LBL_SCALE_PIVOT = n++;
        LBL_SCALE = n++;
        LABEL_COUNT = n;
    }

    /**
     * Pose for one frame. rot holds per-bone degrees about x, y and z in that index order, as
     * unitsOf hands them to rotate; the pose also has a root offset and a uniform scale. Setters
     * mutate the pose and return it for chaining, so a derived pose must start from copy().
     */
    private static final class Pose {
        final double[][] rot = new double[BONES][3];
        double dx, dy, dz, scale = 1;

        /**
         * Each rotation row is cloned, so editing the copy leaves the source key pose unchanged.
         */
        Pose copy() {
            Pose c = new Pose();
            for (int i = 0; i < BONES; i++)
                c.rot[i] = rot[i].clone();
            c.dx = dx;
            c.dy = dy;
            c.dz = dz;
            c.scale = scale;
            return c;
        }

        Pose body(double pitch) {
            rot[CEPH][0] = pitch;
            return this;
        }

        Pose abdomen(double pitch, double yaw) {
            rot[ABDO][0] = pitch;
            rot[ABDO][1] = yaw;
            return this;
        }

        Pose fangs(double pitch) {
            rot[FANG_L][0] = pitch;
            rot[FANG_R][0] = pitch;
            return this;
        }

        /**
         * Lift and curl pitch the femur and the tibia, and swing yaws the femur, all within the
         * leg's own frame.
         */
        Pose leg(int k, double lift, double swing,
                 double curl) {
            rot[femur(k)][0] = lift;
            rot[femur(k)][1] = swing;
            rot[tibia(k)][0] = curl;
            return this;
        }

        /**
         * Sets lift and curl for both legs of pair i while keeping each leg's current swing.
         */
        Pose pair(int i, double lift, double curl) {
            return leg(2 * i, lift,
                rot[femur(2 * i)][1], curl)
                .leg(2 * i + 1, lift,
                    rot[femur(2 * i + 1)][1], curl);
        }

        Pose root(double x, double y, double z) {
            dx = x;
            dy = y;
            dz = z;
            return this;
        }
    }

    /**
     * Blends rotations, offset and scale component by component; angles are blended in degrees
     * before being converted to units.
     */
    private static Pose lerp(Pose a, Pose b, double u) {
        Pose r = new Pose();
        for (int i = 0; i < BONES; i++)
            for (int k = 0; k < 3; k++)
                r.rot[i][k] = a.rot[i][k]
                    + (b.rot[i][k] - a.rot[i][k]) * u;
        r.dx = a.dx + (b.dx - a.dx) * u;
        r.dy = a.dy + (b.dy - a.dy) * u;
        r.dz = a.dz + (b.dz - a.dz) * u;
        r.scale = a.scale + (b.scale - a.scale) * u;
        return r;
    }

    /** Keyframe; `snap` keys are approached with an ease-in
     *  instead of a smoothstep. */
    private static final class Key {
        /**
         * Tick at which the pose is reached; keys must be listed in ascending t.
         */
        final int t;
        final Pose pose;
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
     * Returns one pose every step ticks, from 0 up to and including the last key's tick; bite ends
     * at 60, so step 2 gives 31 poses. The key pair chosen is the first whose later key is not
     * before t, and i never passes the second-last key.
     */
    private static List<Pose> sample(Key[] keys, int step) {
        List<Pose> out = new ArrayList<>();
        int end = keys[keys.length - 1].t;
        for (int t = 0; t <= end; t += step) {
            int i = 0;
            while (i + 2 < keys.length && t > keys[i + 1].t)
                i++;
            Key a = keys[i], b = keys[i + 1];
            // Equal key times jump straight to b; otherwise u is clamped to 0..1.
            double u = b.t == a.t ? 1
                : Math.min(1, Math.max(0,
                (t - a.t) / (double) (b.t - a.t)));
            // For bite at t = 28 the keys are at 26 and 30, so raw u is 0.5. The snap key gives
            // 0.25 where smoothstep would give 0.5, so the motion speeds up into the impact.
            u = b.snap ? u * u : u * u * (3 - 2 * u);
            out.add(lerp(a.pose, b.pose, u));
        }
        return out;
    }

    /** Integer-hash noise in [-1, 1]. */
    private static double jitter(int t, int salt) {
        // Mixes tick and salt into an int; the multiplications wrap on overflow as Java ints do.
        // The low 16 bits map 0 to -1 and 65535 to +1.
        int h = t * 73856093 ^ salt * 19349663;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 32767.5 - 1.0;
    }

    /**
     * Converts degrees to 2048-per-turn units masked into 0..2047: 90 gives 512, and -34 rounds to
     * -193, which masks to 1855.
     */
    private static int units(double deg) {
        return ((int) Math.round(deg * 2048 / 360)) & 2047;
    }

    private static int[] unitsOf(double[] r) {
        return new int[] { units(r[0]), units(r[1]),
            units(r[2]) };
    }

    /**
     * Rotates pt about pivot pv by angles in 2048-per-turn units, indexed x, y, z. It applies z
     * first, then x, then y, and skips any zero angle.
     */
    private static double[] rotate(double[] pt, double[] pv,
                                   int[] u) {
        double x = pt[0] - pv[0], y = pt[1] - pv[1],
            z = pt[2] - pv[2];
        if (u[2] != 0) {
            double s = Math.sin(u[2] * (Math.PI / 1024)),
                c = Math.cos(u[2] * (Math.PI / 1024));
            double nx = y * s + x * c, ny = y * c - x * s;
            x = nx;
            y = ny;
        }
        if (u[0] != 0) {
            double s = Math.sin(u[0] * (Math.PI / 1024)),
                c = Math.cos(u[0] * (Math.PI / 1024));
            double ny = y * c - z * s, nz = y * s + z * c;
            y = ny;
            z = nz;
        }
        if (u[1] != 0) {
            double s = Math.sin(u[1] * (Math.PI / 1024)),
                c = Math.cos(u[1] * (Math.PI / 1024));
            double nx = z * s + x * c, nz = z * c - x * s;
            x = nx;
            z = nz;
        }
        return new double[] { x + pv[0], y + pv[1],
            z + pv[2] };
    }

    /**
     * Pose rotations of yawed leg bones act in the leg's own frame, so a femur pitch lifts the leg
     * along its own direction rather than about the body's x axis.
     */
    private static double[] rotateBone(Pose p, int b,
                                       double[] pt,
                                       double[] pv) {
        // Undo the bone's frame yaw, apply the pose rotation,
        // then restore the frame yaw.
        if (FRAME_YAW[b] != 0)
            pt = rotate(pt, pv, new int[] { 0,
                units(-FRAME_YAW[b]), 0 });
        pt = rotate(pt, pv, unitsOf(p.rot[b]));
        if (FRAME_YAW[b] != 0)
            pt = rotate(pt, pv, new int[] { 0,
                units(FRAME_YAW[b]), 0 });
        return pt;
    }

    /**
     * Places a rest point as posed. The root offset is added first. Then each bone on the chain,
     * from ROOT down to bone, rotates the running point about that bone's pivot as pivotWorld
     * places it under the same pose.
     */
    private static double[] xform(Pose p, int bone,
                                  double[] pt) {
        double[] cur = { pt[0] + p.dx, pt[1] + p.dy,
            pt[2] + p.dz };
        // Sized BONES because no chain can be longer; it is filled starting from bone and walked
        // backwards from ROOT.
        int[] chain = new int[BONES];
        int n = 0;
        for (int b = bone; b >= 0; b = PARENT[b]) chain[n++] = b;
        for (int i = n - 1; i >= 0; i--) {
            int b = chain[i];
            cur = rotateBone(p, b, cur, pivotWorld(p, b));
        }
        return cur;
    }

    /**
     * ROOT's posed pivot is only shifted by the root offset. Any other bone's is its rest pivot
     * passed through its parent's transform, recursing up the chain.
     */
    private static double[] pivotWorld(Pose p, int bone) {
        if (PARENT[bone] < 0)
            return new double[] { PIVOT[bone][0] + p.dx,
                PIVOT[bone][1] + p.dy, PIVOT[bone][2] + p.dz };
        return xform(p, PARENT[bone], PIVOT[bone]);
    }

    /**
     * Femur swing (degrees) that moves leg k's foot forward by
     * `forward` model units. The direction is found by probing
     * a small swing and checking which way the foot moves.
     */
    private static double swingFor(int k, double forward) {
        // r is the horizontal distance from hip to foot, so forward / r is the swing in radians
        // along that arc. For leg 0, r is 129.92, and a forward of 32 gives about 14.1 degrees.
        double[] h = hip(k), f = foot(k);
        double r = Math.hypot(f[0] - h[0], f[2] - h[2]);
        double probe = 4;
        Pose test = new Pose().leg(k, 0, probe, 0);
        double[] moved = xform(test, tibia(k), f);
        // Forward is toward negative z, so a smaller z after the 4-degree probe means a positive
        // swing carries the foot forward.
        double dir = moved[2] < f[2] ? 1 : -1;
        return dir * Math.toDegrees(forward / r);
    }

    /**
     * Builds an operation code and a bone group for each label in the layout above. The root
     * translation gets op 1 and the scale gets op 3, both over all bones. Pivot labels get op 0
     * with empty groups. Every rotation label, yaw labels included, gets op 2 over its bone's
     * ROT_GROUP.
     */
    private static SkinList buildSkinList() {
        int[] op = new int[LABEL_COUNT];
        int[][] g = new int[LABEL_COUNT][];
        op[LBL_ROOT] = 1;
        g[LBL_ROOT] = ROT_GROUP[ROOT].clone();
        for (int b = 0; b < BONES; b++) {
            int i = LBL_BONE[b];
            op[i] = 0;
            g[i] = new int[0];
            int rots = FRAME_YAW[b] != 0 ? 3 : 1;
            for (int k = 1; k <= rots; k++) {
                op[i + k] = 2;
                g[i + k] = ROT_GROUP[b].clone();
            }
        }
        op[LBL_SCALE_PIVOT] = 0;
        g[LBL_SCALE_PIVOT] = new int[0];
        op[LBL_SCALE] = 3;
        g[LBL_SCALE] = ROT_GROUP[ROOT].clone();
        return new SkinList(op, g);
    }

    /**
     * Writes one entry per label, in label order, mirroring xform. For each bone it writes the
     * posed pivot, then for leg bones an undo-yaw, the pose rotation and a redo-yaw, as rotateBone
     * does. All LABEL_COUNT slots get filled, so this layout, buildSkinList and the label table
     * must change together.
     */
    private static FrameReader frame(SkinList sl, Pose p,
                                     int delay) {
        int[] lab = new int[LABEL_COUNT],
            x = new int[LABEL_COUNT], y = new int[LABEL_COUNT],
            z = new int[LABEL_COUNT];
        int i = 0;
        lab[i] = LBL_ROOT;
        x[i] = (int) Math.round(p.dx);
        y[i] = (int) Math.round(p.dy);
        z[i++] = (int) Math.round(p.dz);
        for (int b = 0; b < BONES; b++) {
            double[] pv = pivotWorld(p, b);
            int l = LBL_BONE[b];
            lab[i] = l++;
            x[i] = (int) Math.round(pv[0]);
            y[i] = (int) Math.round(pv[1]);
            z[i++] = (int) Math.round(pv[2]);
            if (FRAME_YAW[b] != 0) {
                lab[i] = l++;
                // Yaw labels set only y; their x and z stay 0.
                y[i++] = units(-FRAME_YAW[b]);
            }
            int[] u = unitsOf(p.rot[b]);
            lab[i] = l++;
            x[i] = u[0];
            y[i] = u[1];
            z[i++] = u[2];
            if (FRAME_YAW[b] != 0) {
                lab[i] = l;
                y[i++] = units(FRAME_YAW[b]);
            }
        }
        // The scale pivot sits on the ground plane under the root, 20 units toward the front
        // (negative z).
        lab[i] = LBL_SCALE_PIVOT;
        x[i] = (int) Math.round(p.dx);
        y[i] = 0;
        z[i++] = (int) Math.round(p.dz - 20);
        // 128 stands for scale 1.0, so a p.scale of 1.5 would write 192 on all three axes.
        int s = (int) Math.round(128 * p.scale);
        lab[i] = LBL_SCALE;
        x[i] = s;
        y[i] = s;
        z[i] = s;
        return FrameReader.createSynthetic(sl, lab, x, y, z,
            delay);
    }

    /**
     * Base for every clip's poses; bite, spit, cast and hit start and end on it.
     */
    private static Pose neutral() {
        return new Pose().fangs(-4);
    }

    // ------------------------------------------------------
    // Poses and animation clips.
    // ------------------------------------------------------

    /** Idle: slow breathing, fang flexing and front-leg taps.
     *  40 frames. */
    private static List<Pose> standPoses() {
        List<Pose> out = new ArrayList<>();
        // The 40 frames span exactly one cycle, so the last frame leads back into the first when
        // the clip loops.
        int n = 40;
        for (int i = 0; i < n; i++) {
            double ph = 2 * Math.PI * i / n;
            Pose p = neutral();
            p.dy = 2 * Math.sin(ph); // breathing swell
            p.body(1.2 * Math.sin(ph))
                .abdomen(3 * Math.sin(ph + 0.8),
                    2 * Math.sin(ph * 0.5 + 0.3));
            // The fangs flex three times per cycle, only on the positive half of the sine.
            p.fangs(-4 - 6 * Math.max(0, Math.sin(3 * ph)));
            // Front-left taps with a clipped sine squared for a sharper rise, and front-right taps
            // on a shifted phase. The other legs sway by 2 degrees, each with phase offset k.
            double tap = Math.max(0, Math.sin(2 * ph - 1.2));
            p.leg(0, -14 * tap * tap, 0, 6 * tap)
                .leg(1, -10 * Math.max(0, Math.sin(2 * ph
                    + 1.9)), 0, 0);
            for (int k = 2; k < LEGS; k++)
                p.leg(k, 2 * Math.sin(ph + k), 0, 0);
            out.add(p);
        }
        return out;
    }

    /** Walk: alternating gait, 15 frames. Each leg is lifted
     *  and carried forward over half the cycle, then slides
     *  back over the other half; swingFor turns the foot
     *  travel into a femur swing. */
    private static List<Pose> walkPoses() {
        List<Pose> out = new ArrayList<>();
        // 15 frames per stride of 64 forward units.
        int n = 15;
        double stride = 64;
        for (int i = 0; i < n; i++) {
            double t = (double) i / n;
            double ph = 2 * Math.PI * t;
            Pose p = neutral();
            for (int k = 0; k < LEGS; k++) {
                // Group A holds legs 0, 3, 4 and 7 and group B holds legs 1, 2, 5 and 6, so
                // diagonal legs move together; group B runs half a cycle behind.
                boolean groupA = ((k / 2) + (k % 2)) % 2 == 0;
                double u = (t + (groupA ? 0 : 0.5)) % 1.0;
                double fwd, lift, curl;
                if (u < 0.5) { // lifted: eased forward carry
                    // The carry uses smoothstep to move the foot from -32 to +32. Lift and curl
                    // peak mid-swing at -22 and 14 degrees.
                    double w = u / 0.5;
                    double e = w * w * (3 - 2 * w);
                    fwd = -stride / 2 + stride * e;
                    lift = -22 * Math.sin(Math.PI * w);
                    curl = 14 * Math.sin(Math.PI * w);
                } else { // planted: slide back
                    // When planted, the foot slides linearly from +32 back to -32 with the leg
                    // down; u = 0.75 gives a forward of 0.
                    double w = (u - 0.5) / 0.5;
                    fwd = stride / 2 - stride * w;
                    lift = 0;
                    curl = 0;
                }
                // swingFor is called for every leg on every frame because each pair's reach
                // differs.
                p.leg(k, lift, swingFor(k, fwd), curl);
            }
            // The body rises by up to 4 (negative y is higher) four times per cycle.
            p.dy = -2 + 2 * Math.cos(4 * ph);
            p.body(1.5 * Math.sin(2 * ph))
                .abdomen(2 * Math.sin(2 * ph + 1.0),
                    4 * Math.sin(ph));
            p.fangs(-4 - 3 * Math.sin(2 * ph));
            out.add(p);
        }
        return out;
    }

    /** Bite: rear up, lunge and snap the fangs shut at
     *  BITE_IMPACT. */
    private static List<Pose> bitePoses() {
        // Every key pose is built from a copy of n, so the chained setters never alter the shared
        // neutral pose.
        Pose n = neutral();
        Pose rear = n.copy().root(0, -6, 18).body(-14)
            .abdomen(-6, 0).fangs(-34)
            .pair(0, -55, 30).pair(1, -18, 10);
        Pose lunge = n.copy().root(0, 4, -42).body(10)
            .abdomen(6, 0).fangs(-38)
            .pair(0, 12, -10).pair(1, 4, 0);
        // snap reuses the lunge, swings the fangs from -38 to 16 and pushes the body 6 further
        // forward.
        Pose snap = lunge.copy().root(0, 6, -48).fangs(16);
        // Sampled every 2 ticks, the fangs close at tick 30 (frame 15) and the clip ends at tick
        // 60 after 31 frames.
        return sample(new Key[] {
            new Key(0, n.copy()),
            new Key(16, rear),
            new Key(BITE_IMPACT - 4, lunge, true),
            new Key(BITE_IMPACT, snap, true),
            new Key(40, snap.copy().root(0, 2, -30)),
            new Key(60, n.copy())
        }, 2);
    }

    /** Spit: draw back, then jerk forward at release (frame
     *  13, tick 26). */
    private static List<Pose> spitPoses() {
        Pose n = neutral();
        Pose draw = n.copy().root(0, 0, 16).body(-12)
            .abdomen(14, 0).fangs(-24)
            .pair(0, -24, 14);
        Pose spit = n.copy().root(0, 4, -22).body(9)
            .abdomen(-4, 0).fangs(-40)
            .pair(0, 6, 0);
        // Ends at tick 56, giving 29 frames with the release on frame 13.
        return sample(new Key[] {
            new Key(0, n.copy()), new Key(18, draw),
            new Key(SPIT_RELEASE, spit, true),
            new Key(36, spit.copy().fangs(-20)),
            new Key(56, n.copy())
        }, 2);
    }

    /** Cast: rear up and tremble, then thrust forward at
     *  CAST_RELEASE. */
    private static List<Pose> castPoses() {
        Pose n = neutral();
        Pose rise = n.copy().root(0, -18, 14).body(-22)
            .abdomen(-10, 0).fangs(-28)
            .pair(0, -62, 34).pair(1, -36, 18)
            .pair(3, 6, 0);
        // Keys: start, reared at tick 20, tremble keys at 26, 30, 34 and 38, thrust at 44,
        // recovery at 54 and rest at 72. That gives 37 frames in all.
        List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(CAST_RELEASE - 24, rise));
        for (int t = CAST_RELEASE - 18; t <= CAST_RELEASE - 6;
             t += 4) { // tremble while reared
            // Each tremble key jitters body pitch and front-pair lifts with a different salt per
            // channel, so the channels shake independently. The fixed inputs make the shake the
            // same on every build.
            Pose s = rise.copy()
                .body(-22 + 2 * jitter(t, 1))
                .pair(0, -62 + 6 * jitter(t, 2), 34)
                .pair(1, -36 + 5 * jitter(t, 3), 18);
            keys.add(new Key(t, s));
        }
        Pose thrust = n.copy().root(0, 6, -20).body(10)
            .abdomen(8, 0).fangs(-36)
            .pair(0, 14, -8).pair(1, 4, 0);
        keys.add(new Key(CAST_RELEASE, thrust, true));
        keys.add(new Key(CAST_RELEASE + 10,
            thrust.copy().fangs(-14)));
        keys.add(new Key(72, n.copy()));
        return sample(keys.toArray(new Key[0]), 2);
    }

    /** Hit: quick jolt back, then ease back to rest. */
    private static List<Pose> hitPoses() {
        Pose n = neutral();
        // The jolt is reached at tick 5 with an ease-in, then eases back to neutral by tick 20,
        // giving 11 frames.
        Pose jolt = n.copy().root(0, -3, 12).body(-7)
            .abdomen(5, 0).fangs(6);
        for (int k = 0; k < LEGS; k++)
            jolt.leg(k, -6, 0, 10);
        return sample(new Key[] {
            new Key(0, n.copy()), new Key(5, jolt, true),
            new Key(20, n.copy()) }, 2);
    }

    /** Death: rear, collapse on the belly, curl the legs in
     *  with a few twitches, then hold. */
    private static List<Pose> deathPoses() {
        Pose n = neutral();
        Pose rear = n.copy().root(0, -8, 10).body(-16)
            .fangs(-40).pair(0, -50, 30);
        Pose fall = n.copy().root(0, 30, 4).body(6)
            .abdomen(-8, 0).fangs(10);
        for (int k = 0; k < LEGS; k++)
            fall.leg(k, -34, 0, 50);
        // The curled pose tucks every leg in and splays each one 6 degrees outward by its side.
        Pose curled = n.copy().root(0, 38, 4).body(8)
            .abdomen(-10, 6).fangs(18);
        for (int k = 0; k < LEGS; k++)
            curled.leg(k, -58, side(k) * 6, 96);
        List<Key> keys = new ArrayList<>();
        keys.add(new Key(0, n.copy()));
        keys.add(new Key(14, rear));
        keys.add(new Key(30, fall, true));
        keys.add(new Key(46, curled));
        // Five twitch keys, at ticks 52 to 76, each jitter lift and curl with per-leg salts.
        for (int t = 52; t <= 76; t += 6) {
            Pose s = curled.copy();
            for (int k = 0; k < LEGS; k++) // twitching legs
                s.leg(k, -58 + 8 * jitter(t, k),
                    side(k) * 6, 96 + 10 * jitter(t, k + 9));
            keys.add(new Key(t, s));
        }
        keys.add(new Key(90, curled.copy())); // hold: corpse
        // Holding the same pose until tick 150 keeps the corpse still; at step 2 the death clip
        // has 76 frames.
        keys.add(new Key(150, curled.copy()));
        return sample(keys.toArray(new Key[0]), 2);
    }

    // ------------------------------------------------------
    // Effect clips: travel graphics pulse and spin, impact
    // graphics swell and then shrink.
    // ------------------------------------------------------

    private static int[] appendEffect(
        List<FrameReader> all, int e) {
        // Four labels: a pivot, a rotation of bone 0, a pivot and a scale of bone 0. The pivots
        // are all zero, so both act about the effect's origin.
        SkinList sl = new SkinList(
            new int[] { 0, 2, 0, 3 },
            new int[][] { {}, { 0 }, {}, { 0 } });
        boolean burst = e % 2 == 1;
        int n = burst ? 10 : 8;
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            double u = (double) i / (n - 1);
            // Impacts have 10 frames that grow from 50 to about 225 at frame 5 and shrink to 8 at
            // the last. Travel graphics have 8 frames that pulse from 128 to 146 and back to 128.
            int s = burst ? (int) Math.round(u < 0.55
                ? 50 + 170 * (u / 0.55)
                : 220 * (1 - (u - 0.55) / 0.45) + 8)
                : (int) Math.round(128 + 18 * Math.sin(
                2 * Math.PI * u));
            int[] lab = { 0, 1, 2, 3 };
            // Spin about y: impacts turn 12 degrees per frame, and travel graphics 45 degrees (256
            // units).
            int[] x = { 0, 0, 0, s }, y = { 0, units(i * (burst ? 12 : 45)),
                0, s }, z = { 0, 0, 0, s };
            // Ids come from the list size before each add, so they stay valid only while frames
            // are appended in this same order.
            ids[i] = (FRAME_FILE << 16) | all.size();
            all.add(FrameReader.createSynthetic(sl, lab, x, y, z,
                2));
        }
        return ids;
    }

    /**
     * Each effect is cloned from spot anim 0 as a template, so this waits until the cache array
     * and its entry 0 exist; ensureRegistered retries until then.
     */
    private static void registerSpotAnims() {
        if (SpotAnim.cache == null
            || SpotAnim.cache[0] == null) return;
        // Grows the cache to at least 3106 entries so that ids 3100..3105 fit.
        if (SpotAnim.cache.length < FIRST_GFX + GFX_COUNT)
            SpotAnim.cache = Arrays.copyOf(SpotAnim.cache,
                FIRST_GFX + GFX_COUNT);
        for (int e = 0; e < GFX_COUNT; e++) {
            // The copy starts with entry 0's settings. Its recolours are removed and its model,
            // animation, size and lighting are overridden before it is cached.
            SpotAnim g = SpotAnim.cache[0].copy(FIRST_GFX + e);
            g.removeRecolors();
            g.setModelId(FIRST_FX_MODEL + e);
            g.setAnimation(FIRST_FX_ANIM + e);
            g.setSizeXY(128);
            g.setSizeZ(128);
            g.rotation = 0;
            g.shadow = 70;
            g.lightness = 0;
            g.cache();
        }
        spotAnimsRegistered = true;
    }

    // ------------------------------------------------------
    // Registration.
    // ------------------------------------------------------

    private static boolean register(int id, int[] frames,
                                    int delay, int loop,
                                    int priority) {
        // Every frame of the clip gets the same delay, and loop and priority pass through
        // unchanged.
        int[] d = new int[frames.length];
        Arrays.fill(d, delay);
        return Animation.registerCustom(id, frames, d, loop,
            priority);
    }

    private static boolean registerAnimations() {
        // One skin list is shared by all spider frames; the effect frames build their own.
        SkinList sl = buildSkinList();
        List<FrameReader> all = new ArrayList<>();
        // Spider and effect frames all go into one list, and each append returns the ids of its
        // own span.
        int[] stand = append(all, sl, standPoses(), 2);
        int[] walk = append(all, sl, walkPoses(), 2);
        int[] bite = append(all, sl, bitePoses(), 2);
        int[] spit = append(all, sl, spitPoses(), 2);
        int[] cast = append(all, sl, castPoses(), 2);
        int[] hit = append(all, sl, hitPoses(), 2);
        int[] death = append(all, sl, deathPoses(), 2);
        int[][] fx = new int[GFX_COUNT][];
        for (int e = 0; e < GFX_COUNT; e++)
            fx[e] = appendEffect(all, e);
        // The frame file must be registered before any animation refers to its ids. On failure
        // nothing else is registered, and the false result makes ensureRegistered retry.
        if (!FrameReader.registerSynthetic(FRAME_FILE,
            all.toArray(new FrameReader[0])))
            return false;
        // &= evaluates every registration even after one has failed.
        boolean ok = true;
        ok &= register(ANIM_STAND, stand, 2, -1, 5);
        ok &= register(ANIM_WALK, walk, 2, -1, 5);
        ok &= register(ANIM_BITE, bite, 2, -1, 6);
        ok &= register(ANIM_SPIT, spit, 2, -1, 6);
        ok &= register(ANIM_CAST, cast, 2, -1, 6);
        ok &= register(ANIM_HIT, hit, 2, -1, 5);
        ok &= register(ANIM_DEATH, death, 2, 1, 10);
        for (int e = 0; e < GFX_COUNT; e++)
            ok &= register(FIRST_FX_ANIM + e, fx[e], 2, -1, 5);
        // Spot anims are attempted as soon as the animations succeed; if the cache is not ready
        // yet, ensureRegistered retries them later.
        if (ok) registerSpotAnims();
        return ok;
    }

    /**
     * Converts poses into frames at the end of the shared list and returns their packed ids in
     * order.
     */
    private static int[] append(List<FrameReader> all,
                                SkinList sl, List<Pose> poses,
                                int delay) {
        int[] ids = new int[poses.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (FRAME_FILE << 16) | all.size();
            all.add(frame(sl, poses.get(i), delay));
        }
        return ids;
    }

    /**
     * Not instantiable; every member is static.
     */
    private SpiderBrood() {
    }
}
