package com.ralranor.entity.definitions;

import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.model.Model;
import com.ralranor.graphics.particle.ParticleDefinition;
import com.ralranor.graphics.particle.ParticleVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Infernal Overlord's fire effects ({@link InfernalFireEffects}) and the mesh helpers every
 * definition file builds its models with. Points are {@code (x, height up, forward)} as made by
 * {@link #p}; a {@link Mesh} turns them into model space (y down, forward = -z).
 */
public final class InfernalOverlord {

    /** The synthetic frame file holding the fire effects' frames. */
    private static final int FRAME_FILE = 4990;

    /** Particle definitions of the fire effects (index in the particle table, -1 until registered). */
    static int pidTrail = -1;
    static int pidSpark = -1;
    static int pidBurst = -1;

    private static boolean modelsRegistered;
    private static boolean animationsRegistered;

    private InfernalOverlord() {
    }

    /**
     * Idempotent: particles and models register on the first call; frames, animations and spot
     * anims once the animation and frame tables are loaded, retried until they succeed.
     */
    public static synchronized void ensureRegistered() {
        // Particles come first so their ids are set before either model builder goes into the
        // registry.
        registerParticles();
        if (!modelsRegistered) {
            InfernalFireEffects.registerModels();
            modelsRegistered = true;
        }
        // Needs both tables loaded. Until then this block is skipped and retried on a later call.
        if (!animationsRegistered && Animation.anims != null && FrameReader.animationlist != null) {
            // A fresh list on each attempt, so a failed attempt leaves no frames behind for the
            // next one.
            List<FrameReader> all = new ArrayList<>();
            InfernalFireEffects.Clips clips = InfernalFireEffects.appendFrames(all, FRAME_FILE);
            // On failure the spot anims are not tried either, since they point at animations not
            // yet registered.
            if (!FrameReader.registerSynthetic(FRAME_FILE, all.toArray(new FrameReader[0]))) {
                return;
            }
            animationsRegistered = InfernalFireEffects.registerAnimations(clips);
        }
        // Spot anims wait for the animations because they play ANIM_FIREBALL and ANIM_BURST.
        if (animationsRegistered && !InfernalFireEffects.spotAnimsRegistered && SpotAnim.cache != null) {
            // registerSpotAnims only fills slots the table already has, so it is grown first.
            if (SpotAnim.cache.length <= InfernalFireEffects.GFX_TAIL_IMPACT) {
                // Arrays.copyOf pads with nulls up to GFX_TAIL_IMPACT + 1, which is 3063. Existing
                // entries keep their indices.
                SpotAnim.cache = Arrays.copyOf(SpotAnim.cache, InfernalFireEffects.GFX_TAIL_IMPACT + 1);
            }
            InfernalFireEffects.registerSpotAnims();
        }
    }

    /** Appends the trail, spark and burst emitters to the particle table, once. */
    private static void registerParticles() {
        // Called only under ensureRegistered's lock, so the table is grown by three just once.
        // After the first run pidTrail is at least 0.
        if (pidTrail >= 0) {
            return;
        }
        // Expects the table to be loaded already; a null cache throws NullPointerException here.
        ParticleDefinition[] old = ParticleDefinition.cache;
        // The new emitters go past the end, so existing particle indices stay valid.
        ParticleDefinition[] grown = Arrays.copyOf(old, old.length + 3);
        grown[old.length] = fire(18, 3.0f, 0.5f, 0.55f, -1, 0xFFF0C0, 0xFFA030, 0xF05010, 0x801808, 0x200404);
        grown[old.length + 1] = fire(16, 0.9f, 0.2f, 0.8f, -4, 0xFFFFE0, 0xFFC040, 0xFF6010, 0x401004);
        grown[old.length + 2] = fire(16, 3.2f, 1.2f, 0.45f, -2, 0xFFE0A0, 0xFF7020, 0xD03010, 0x601008, 0x200404);
        // The ids are the new entries' indices in the same order as above. With a table of 200
        // they become 200, 201 and 202.
        pidTrail = old.length;
        pidSpark = old.length + 1;
        pidBurst = old.length + 2;
        ParticleDefinition.cache = grown;
    }

    /** A soft-glowing emitter rising at a steady {@code vy}, passing through {@code colours}. */
    private static ParticleDefinition fire(int life, float size, float endSize, float alpha, int vy, int... colours) {
        ParticleDefinition def = new ParticleDefinition();
        // Equal start and end velocity with zero gravity keep the rise steady over the whole life.
        def.setStartVelocity(new ParticleVector(0, vy, 0));
        def.setEndVelocity(new ParticleVector(0, vy, 0));
        def.setGravity(new ParticleVector(0, 0, 0));
        def.setLifeSpan(life);
        // The first colour is also the start colour, so colours must not be empty.
        def.setStartColor(colours[0]);
        def.setSpawnRate(1);
        def.setStartSize(size);
        def.setEndSize(endSize);
        def.setStartAlpha(alpha);
        def.initializeSteps();
        def.setColors(colours);
        def.setSoftGlow(true);
        return def;
    }

    /** A 16-bit colour: hue 0-63, saturation 0-7, lightness 0-127. */
    static int hsl(int h, int s, int l) {
        // Parts are not masked, so an out-of-range part spills into its neighbour. hsl(9, 4, 122)
        // gives 9216 | 512 | 122 = 9850.
        return (h << 10) | (s << 7) | l;
    }

    /** A mesh point from x, height (up) and forward. */
    static double[] p(double x, double h, double f) {
        return new double[]{x, h, f};
    }

    /** {@code count} frame delays, all {@code delay}. */
    static int[] delays(int count, int delay) {
        int[] d = new int[count];
        Arrays.fill(d, delay);
        return d;
    }

    /**
     * A new model of the mesh: its vertices labelled by bone (the groups frames move), its faces
     * by alpha group (the groups frames fade), with their colours, alphas and particle emitters.
     */
    static Model build(Mesh m) {
        // Vertices and faces are copied in list order, so the face indices Mesh recorded stay
        // valid.
        Model model = new Model(m.verts.size(), m.tris.size());
        model.vertexSkin = new int[model.anInt1626];
        model.vertexParticles = new int[model.anInt1626];
        for (int i = 0; i < model.anInt1626; i++) {
            int[] v = m.verts.get(i);
            model.anIntArray1627[i] = v[0];
            model.anIntArray1628[i] = v[1];
            model.anIntArray1629[i] = v[2];
            model.vertexSkin[i] = v[3];
            model.vertexParticles[i] = v[4];
        }
        model.anIntArray1639 = new int[model.anInt1630];
        model.triangleSkin = new int[model.anInt1630];
        for (int i = 0; i < model.anInt1630; i++) {
            int[] t = m.tris.get(i);
            model.faceA[i] = t[0];
            model.faceB[i] = t[1];
            model.faceC[i] = t[2];
            model.triangleColour[i] = t[3];
            model.anIntArray1639[i] = t[4];
            model.triangleSkin[i] = t[5];
        }
        return model;
    }

    /**
     * Returns a + b * k. With k = -1 it gives a - b, which frustum and shard use for their axes.
     */
    private static double[] add(double[] a, double[] b, double k) {
        return new double[]{a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * A zero-length input gives NaN components.
     */
    private static double[] unit(double[] a) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        return new double[]{a[0] / l, a[1] / l, a[2] / l};
    }

    /** Two unit vectors square to {@code axis} and to each other. */
    private static double[][] across(double[] axis) {
        double[] u = unit(axis);
        // Crosses with x instead of y when the axis is near vertical, so the product never comes
        // near zero.
        double[] e1 = unit(cross(u, Math.abs(u[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0}));
        // u and e1 are unit and square to each other, so their cross product is unit without
        // normalising.
        return new double[][]{e1, cross(u, e1)};
    }

    /**
     * Vertices and faces being put together. The state fields apply to what the next helper call
     * adds: {@link #bone} labels vertices, {@link #particle} gives them an emitter (definition + 1,
     * 0 none), {@link #alpha} (0 opaque) and {@link #alphaGroup} go on faces.
     */
    static final class Mesh {
        /** {x, y, z, bone, particle} in model space. */
        final List<int[]> verts = new ArrayList<>();
        /** {a, b, c, colour, alpha, alphaGroup}. */
        final List<int[]> tris = new ArrayList<>();
        int bone;
        int alpha;
        int alphaGroup;
        int particle;

        private int vert(double[] q) {
            // Turns (x, height, forward) into model space (x, -height, -forward) and rounds, so
            // p(3.6, 30, 2) stores 4, -30, -2.
            verts.add(new int[]{(int) Math.round(q[0]), (int) Math.round(-q[1]), (int) Math.round(-q[2]), bone, particle});
            return verts.size() - 1;
        }

        /** A face wound so that it looks away from {@code centre}. */
        private void tri(int a, int b, int c, int colour, double[] centre) {
            int[] A = verts.get(a), B = verts.get(b), C = verts.get(c);
            double[] n = cross(new double[]{B[0] - A[0], B[1] - A[1], B[2] - A[2]},
                    new double[]{C[0] - A[0], C[1] - A[1], C[2] - A[2]});
            // centre is still in p's coordinates while the vertices are in model space. Model y
            // and z are its negatives, so its height and forward are added rather than subtracted.
            double out = n[0] * ((A[0] + B[0] + C[0]) / 3.0 - centre[0])
                    + n[1] * ((A[1] + B[1] + C[1]) / 3.0 + centre[1])
                    + n[2] * ((A[2] + B[2] + C[2]) / 3.0 + centre[2]);
            // A normal pointing toward the centre is flipped by swapping b and c.
            tris.add(out < 0 ? new int[]{a, c, b, colour, alpha, alphaGroup} : new int[]{a, b, c, colour, alpha, alphaGroup});
        }

        /** An octahedron of radius {@code r} about {@code c}, its height stretched by {@code k}. */
        void octa(double[] c, double r, double k, int colour) {
            int[] v = {vert(add(c, new double[]{r, 0, 0}, 1)), vert(add(c, new double[]{-r, 0, 0}, 1)),
                    vert(add(c, new double[]{0, r * k, 0}, 1)), vert(add(c, new double[]{0, -r * k, 0}, 1)),
                    vert(add(c, new double[]{0, 0, r}, 1)), vert(add(c, new double[]{0, 0, -r}, 1))};
            for (int i = 0; i < 8; i++) {
                // Bit 0 of i picks +x or -x, bit 1 up or down, and bit 2 forward or back, so the
                // eight faces cover every octant. i >> 1 & 1 binds as (i >> 1) & 1.
                tri(v[i & 1], v[2 + (i >> 1 & 1)], v[4 + (i >> 2)], colour, c);
            }
        }

        /** A four-sided pyramid from a base of radius {@code r} to the {@code tip}. */
        void spike(double[] base, double[] tip, double r, int colour) {
            frustum(base, tip, r, 0, 4, colour);
        }

        /** A six-sided prism from {@code a} (radius {@code r0}) tapering to {@code b} (radius {@code r1}). */
        void segment(double[] a, double[] b, double r0, double r1, int colour) {
            frustum(a, b, r0, r1, 6, colour);
        }

        private void frustum(double[] a, double[] b, double r0, double r1, int sides, int colour) {
            double[] axis = add(b, a, -1);
            double[][] e = across(axis);
            double[] centre = add(a, axis, 0.5);
            int[] bottom = ring(a, e, r0, sides);
            // A zero top radius gives a pointed apex at b instead of a top ring. apex is unused
            // otherwise.
            int[] top = r1 > 0 ? ring(b, e, r1, sides) : null;
            int apex = top == null ? vert(b) : -1;
            for (int i = 0; i < sides; i++) {
                int j = (i + 1) % sides;
                if (top == null) {
                    tri(bottom[i], bottom[j], apex, colour, centre);
                } else {
                    tri(bottom[i], bottom[j], top[j], colour, centre);
                    tri(bottom[i], top[j], top[i], colour, centre);
                }
                // Fans each cap from corner 0. For six sides i runs 1 to 4 with j = i + 1, giving
                // four triangles per cap. A pyramid gets only the bottom cap.
                if (i > 0 && j > 0) {
                    tri(bottom[0], bottom[i], bottom[j], colour, centre);
                    if (top != null) {
                        tri(top[0], top[i], top[j], colour, centre);
                    }
                }
            }
        }

        private int[] ring(double[] c, double[][] e, double r, int sides) {
            int[] ring = new int[sides];
            for (int i = 0; i < sides; i++) {
                double t = 2 * Math.PI * i / sides;
                ring[i] = vert(add(add(c, e[0], r * Math.cos(t)), e[1], r * Math.sin(t)));
            }
            return ring;
        }

        /**
         * A flat blade from {@code a} to {@code b}: {@code width} across and {@code thickness}
         * through at its widest, its broad faces looking along {@code facing}.
         */
        void shard(double[] a, double[] b, double width, double thickness, int colour, double[] facing) {
            double[] axis = add(b, a, -1);
            // facing must not be parallel to the axis, or side and normal come out NaN.
            double[] side = unit(cross(axis, facing));
            double[] normal = unit(cross(side, axis));
            // The rim sits 40 percent of the way from a to b. Width 15 and thickness 4 put rim
            // points 7.5 out to each side and 2 out front and back.
            double[] mid = add(a, axis, 0.4);
            int tipA = vert(a);
            int tipB = vert(b);
            int[] rim = {vert(add(mid, side, width / 2)), vert(add(mid, normal, thickness / 2)),
                    vert(add(mid, side, -width / 2)), vert(add(mid, normal, -thickness / 2))};
            // Two four-face pyramids share the rim, one to each tip.
            for (int i = 0; i < 4; i++) {
                tri(tipA, rim[i], rim[(i + 1) % 4], colour, mid);
                tri(tipB, rim[i], rim[(i + 1) % 4], colour, mid);
            }
        }

        /** A polyhedron: the points and the faces given by their indices. */
        void solid(double[][] pts, int[][] faces, int colour) {
            double[] centre = new double[3];
            // first offsets the face indices, which are local to pts, past the vertices already
            // added.
            int first = verts.size();
            for (double[] q : pts) {
                vert(q);
                // The centre is the mean of pts, kept in p's coordinates as tri expects.
                centre = add(centre, q, 1.0 / pts.length);
            }
            for (int[] f : faces) {
                tri(first + f[0], first + f[1], first + f[2], colour, centre);
            }
        }

        /**
         * A tube along the smooth curve through {@code pts}, each segment split into {@code steps},
         * {@code sides} around; radii are per point, colours per segment. A closed tube joins the
         * last point back to the first.
         */
        void smoothTube(double[][] pts, double[] radii, int[] colours, int sides, int steps, boolean closed) {
            // An open tube needs at least two points, and steps must be at least 1. radii needs
            // one entry per point and colours one per segment.
            int n = pts.length;
            int segments = closed ? n : n - 1;
            List<double[]> centres = new ArrayList<>();
            List<int[]> rings = new ArrayList<>();
            // An open tube gets segments * steps + 1 rings. A closed one stops one short, since
            // that ring would repeat the first.
            for (int s = 0; s <= segments * steps; s++) {
                if (closed && s == segments * steps) {
                    break;
                }
                // The min keeps the open tube's last ring on the last segment at t = 1.
                int i = Math.min(s / steps, segments - 1);
                double t = (s - i * steps) / (double) steps;
                // These are the four control points of a Catmull-Rom segment. At open ends, index
                // repeats the end point.
                double[] p0 = pts[index(i - 1, n, closed)], p1 = pts[i], p2 = pts[index(i + 1, n, closed)];
                double[] p3 = pts[index(i + 2, n, closed)];
                double[] c = new double[3];
                double[] d = new double[3];
                for (int k = 0; k < 3; k++) {
                    c[k] = 0.5 * (2 * p1[k] + (p2[k] - p0[k]) * t + (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * t * t
                            + (3 * p1[k] - p0[k] - 3 * p2[k] + p3[k]) * t * t * t);
                    // d is the curve's derivative, used as the axis each ring is square to.
                    d[k] = 0.5 * ((p2[k] - p0[k]) + 2 * (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * t
                            + 3 * (3 * p1[k] - p0[k] - 3 * p2[k] + p3[k]) * t * t);
                }
                double r = radii[i] + (radii[index(i + 1, n, closed)] - radii[i]) * t;
                centres.add(c);
                rings.add(ring(c, across(d), r, sides));
            }
            for (int s = 0; s < segments * steps; s++) {
                // The modulo joins a closed tube's last ring back to ring 0. For an open tube, s +
                // 1 is always in range.
                int[] r0 = rings.get(s), r1 = rings.get((s + 1) % rings.size());
                double[] centre = add(centres.get(s), add(centres.get((s + 1) % rings.size()), centres.get(s), -1), 0.5);
                for (int i = 0; i < sides; i++) {
                    int j = (i + 1) % sides;
                    tri(r0[i], r0[j], r1[j], colours[s / steps], centre);
                    tri(r0[i], r1[j], r1[i], colours[s / steps], centre);
                }
            }
        }

        /** Point index {@code i} along the path: wrapped when closed, held at the ends when open. */
        private static int index(int i, int n, boolean closed) {
            // The wrap holds for i down to -n. With n = 5, -1 gives 4 and 6 gives 1.
            return closed ? (i + n) % n : Math.max(0, Math.min(n - 1, i));
        }
    }
}
