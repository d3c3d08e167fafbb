package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.model.Model;
import com.ralranor.graphics.particle.ParticleDefinition;
import com.ralranor.graphics.particle.ParticleVector;

// Cerberax's ten spot-animation effects. Each effect is a procedural mesh
// (registered as a custom model), a synthetic frame clip built from scripted
// skin steps, and a spot anim tying the two together. Particle emitters are
// appended to the particle cache once.
public final class CerberaxEffects {

    public static final int GFX_SLASH        = 3090; // claw slash
    public static final int GFX_BITE         = 3091; // jaw bite
    public static final int GFX_BARRIER      = 3092; // barrier ring of flame shards
    public static final int GFX_HOWL_WARN    = 3093; // howl wind-up rings
    public static final int GFX_HOWL         = 3094; // howl impact ring
    public static final int GFX_LEAP_MARK    = 3095; // leap target mark
    public static final int GFX_LEAP_IMPACT  = 3096; // leap landing
    public static final int GFX_SPIT         = 3097; // spit glob
    public static final int GFX_BURN         = 3098; // burn flare
    public static final int GFX_DEATH        = 3099; // death implosion

    private static final int FIRST_GFX   = 3090;
    private static final int GFX_COUNT   = 10;
    private static final int FIRST_ANIM  = 30170; // ten frame clips (30170-30179)
    private static final int FIRST_MODEL = 199930; // custom models 199930-199939

    private static final double HOWL_RADIUS = 896.0; // howl ring radius
    private static final double LEAP_RADIUS = 320.0; // leap mark ring radius

    private static final int WHITE   = InfernalOverlord.hsl(0, 3, 122);  // white hot tongues
    private static final int PINK    = InfernalOverlord.hsl(0, 6, 92);   // molten tongues
    private static final int BLOOD   = InfernalOverlord.hsl(0, 7, 60);   // hellfire body
    private static final int RED     = InfernalOverlord.hsl(0, 7, 48);   // burning red
    private static final int CRIMSON = InfernalOverlord.hsl(63, 7, 34);  // dark crimson
    private static final int DARK    = InfernalOverlord.hsl(0, 6, 18);   // dark rock
    private static final int EMBER   = InfernalOverlord.hsl(3, 7, 64);   // warm sparks
    private static final int ORANGE  = InfernalOverlord.hsl(5, 7, 74);   // flame core
    private static final int SHADOW  = InfernalOverlord.hsl(0, 2, 10);   // void smoke
    private static final int SMOKE   = InfernalOverlord.hsl(0, 1, 26);   // ashen smoke
    private static final int DUST    = InfernalOverlord.hsl(6, 2, 48);   // rubble dust
    private static final int ROCK    = InfernalOverlord.hsl(6, 1, 30);   // rubble stone

    private static int pidSpark = -1, pidEmber = -1, pidShadow = -1, pidSoul = -1;

    private CerberaxEffects() {}

    // per-GFX recipe: scripted steps (label tx ty tz; sc = s*128) and the mesh
    private static abstract class Fx {
        final int frames, delay, sizeXY, sizeZ;
        Fx(int frames, int delay, int sizeXY, int sizeZ) {
            this.frames = frames; this.delay = delay; this.sizeXY = sizeXY; this.sizeZ = sizeZ;
        }
        abstract void mesh(InfernalOverlord.Mesh m);
        abstract SkinList skin();
        abstract int[][] steps(int f, double t);
    }

    // ── geometry helpers ───────────────────────────────────────────────────
    private static double[] p(double x, double h, double f) { return InfernalOverlord.p(x, h, f); }
    /**
     * Angles are in units of 2048 per full turn, masked into 0..2047; for example 36° gives 204.8,
     * which rounds to 205.
     */
    private static int units(double deg) { return (int) Math.round(deg * 2048.0 / 360.0) & 2047; }
    /**
     * A scale of 1.0 becomes 128, and a negative scale clamps to 0 rather than mirroring the mesh.
     */
    private static int sc(double s) { return (int) Math.max(0, Math.round(s * 128.0)); }
    /**
     * This returns an alpha step, not an alpha. With start 20 and t = 1 it gives (255 - 20) / 8 =
     * 29.375, which rounds to 29. Out-of-range t is clamped, so callers may pass raw (t - a) / b.
     */
    private static int fade(int start, double t) { // alpha step from start toward 255, scaled by t in 0..1
        return (int) Math.round((255 - start) * Math.max(0.0, Math.min(1.0, t)) / 8.0);
    }
    /**
     * It is a quarter sine up to peak, then a quarter cosine down. With peak 0.35, t = 0.35 gives
     * 1 and t ≥ 1 gives 0. Peak must be strictly between 0 and 1, or a division by zero follows.
     */
    private static double env(double t, double peak) { // 0→1→0 swell, peak in 0..1
        t = Math.max(0, Math.min(1, t));
        return t < peak ? Math.sin(t / peak * Math.PI / 2) : Math.cos((t - peak) / (1 - peak) * Math.PI / 2);
    }
    /**
     * Clamps t into 0..1.
     */
    private static double clamp01(double t) { return Math.max(0.0, Math.min(1.0, t)); }

    // a closed horizontal ring tube of radius r at height h
    private static void groundRing(InfernalOverlord.Mesh m, double r, double h, double thick,
            int colour, int n) {
        // Each of the n points shares one colour and one thickness. The last argument true closes
        // the tube back onto the first point.
        double[][] pts = new double[n][];
        double[] rad = new double[n];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            pts[i] = p(Math.cos(a) * r, h, Math.sin(a) * r);
            rad[i] = thick; col[i] = colour;
        }
        m.smoothTube(pts, rad, col, 4, 2, true);
    }

    // an open tube along the path, thin at both ends and thickest in the middle
    private static void streak(InfernalOverlord.Mesh m, double[][] path, double thick, int colour) {
        // A path needs at least two points, since n - 1 is a divisor and a length.
        int n = path.length;
        double[] radii = new double[n];
        // Colours are per segment, so there is one fewer than the points.
        int[] cols = new int[n - 1];
        // The radius is 0.5 at both ends and 0.5 + thick at the midpoint.
        for (int i = 0; i < n; i++) radii[i] = 0.5 + thick * Math.sin(Math.PI * i / (n - 1));
        java.util.Arrays.fill(cols, colour);
        m.smoothTube(path, radii, cols, 5, 3, false);
    }

    // an icosahedron blob of radius r; a non-zero seed jitters each vertex
    private static final double PHI = (1 + Math.sqrt(5)) / 2;
    private static final double[][] ICO = {
        {-1, PHI, 0}, {1, PHI, 0}, {-1, -PHI, 0}, {1, -PHI, 0},
        {0, -1, PHI}, {0, 1, PHI}, {0, -1, -PHI}, {0, 1, -PHI},
        {PHI, 0, -1}, {PHI, 0, 1}, {-PHI, 0, -1}, {-PHI, 0, 1} };
    private static final int[][] ICO_FACES = {
        {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
        {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
        {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
        {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1} };
    private static void blob(InfernalOverlord.Mesh m, double cx, double ch, double cf,
            double r, int seed, int colour) {
        double[][] pts = new double[ICO.length][];
        // This is the length of every ICO corner, so dividing by it puts each vertex on radius r.
        double l = Math.sqrt(1 + PHI * PHI);
        for (int i = 0; i < ICO.length; i++) {
            // Seed 0 keeps a perfect icosahedron. Any other seed scales each vertex by 0.8..1.2,
            // fixed for that seed, so the same seed always gives the same lumps.
            double j = seed == 0 ? 1 : 0.8 + 0.4 * (((seed * 31 + i * 17) % 11) / 10.0);
            pts[i] = p(cx + ICO[i][0] / l * r * j, ch + ICO[i][1] / l * r * j, cf + ICO[i][2] / l * r * j);
        }
        m.solid(pts, ICO_FACES, colour);
    }

    // ── the ten recipes ───────────────────────────────────────────────────
    private static final Fx[] FX = new Fx[GFX_COUNT];

    /**
     * ops[k] is the operation of label k and groups[k] lists the bones or alpha groups it acts on.
     * Each steps() row's first value is such a label.
     */
    private static SkinList skinOf(int[] ops, int[][] groups) {
        return new SkinList(ops, groups);
    }

    /**
     * This holds one array of packed frame ids per effect, indexed like FX.
     */
    static final class Clips { int[][] frames = new int[GFX_COUNT][]; }

    /**
     * The start and end velocity are equal and gravity is zero, so particles drift straight up or
     * down at a constant vy.
     */
    private static ParticleDefinition glow(int life, float size, float endSize, float alpha,
            int vy, int... colours) {
        ParticleDefinition d = new ParticleDefinition();
        d.setStartVelocity(new ParticleVector(0, vy, 0));
        d.setEndVelocity(new ParticleVector(0, vy, 0));
        d.setGravity(new ParticleVector(0, 0, 0));
        d.setLifeSpan(life);
        d.setStartColor(colours[0]);
        d.setSpawnRate(1);
        d.setStartSize(size);
        d.setEndSize(endSize);
        d.setStartAlpha(alpha);
        d.initializeSteps();
        d.setColors(colours);
        d.setSoftGlow(true);
        return d;
    }

    // appends four particle definitions (spark, ember, shadow, soul) to the
    // particle cache; mesh particle ids are these slots plus one
    private static void registerParticles() {
        // This guard keeps repeat calls from growing the cache again, because the pid fields only
        // leave -1 here.
        if (pidSpark >= 0) return; // already registered
        ParticleDefinition[] old = ParticleDefinition.cache;
        // The four new slots sit right after the existing definitions, so the ids depend on the
        // cache length at the first call.
        ParticleDefinition[] grown = java.util.Arrays.copyOf(old, old.length + 4);
        pidSpark = old.length; pidEmber = old.length + 1;
        pidShadow = old.length + 2; pidSoul = old.length + 3;
        grown[pidSpark] = glow(16, 0.9f, 0.2f, 0.80f, -4, 0xFFD0C0, 0xFF4020, 0xB01008, 0x300404);
        grown[pidEmber] = glow(34, 0.8f, 0.3f, 0.60f, -1, 0xFF9060, 0xE02010, 0x900808, 0x200202);
        grown[pidShadow] = glow(36, 2.6f, 3.6f, 0.16f, -3, 0x601010, 0x400808, 0x200404);
        grown[pidSoul] = glow(30, 1.4f, 0.4f, 0.50f, -3, 0xFF3030, 0xB00818, 0x400410);
        // The grown array is published only once fully filled.
        ParticleDefinition.cache = grown;
    }

    /**
     * This must run before any effect mesh is built, since meshes read the pid fields.
     */
    static Clips appendFrames(java.util.List<FrameReader> all, int file) {
        // Each mesh stores pid + 1, so a particle value of 0 means no emitter.
        registerParticles();
        Clips c = new Clips();
        for (int e = 0; e < GFX_COUNT; e++) {
            Fx fx = FX[e];
            SkinList sl = fx.skin();
            c.frames[e] = new int[fx.frames];
            for (int i = 0; i < fx.frames; i++) {
                // t runs from 0 on the first frame to exactly 1 on the last. Every effect has more
                // than one frame, so frames - 1 is never zero.
                int[][] st = fx.steps(i, (double) i / (fx.frames - 1));
                int[] lab = new int[st.length], x = new int[st.length],
                      y = new int[st.length], z = new int[st.length];
                for (int k = 0; k < st.length; k++) {
                    lab[k] = st[k][0]; x[k] = st[k][1]; y[k] = st[k][2]; z[k] = st[k][3];
                }
                // The file goes in the high 16 bits and the frame's index in the shared list in
                // the low 16. The index must stay below 65536 or it bleeds into the file part.
                c.frames[e][i] = file << 16 | all.size();
                all.add(FrameReader.createSynthetic(sl, lab, x, y, z, fx.delay));
            }
        }
        // custom models, built lazily from each effect's mesh
        for (int e = 0; e < GFX_COUNT; e++) {
            final int idx = e;
            // Models are built on first request, by which point the particle ids above are set.
            Model.customModels.put(FIRST_MODEL + e, () -> {
                InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
                FX[idx].mesh(m);
                return InfernalOverlord.build(m);
            });
        }
        return c;
    }

    /**
     * Every clip is attempted even after one fails; the result is false if any registration
     * failed.
     */
    static boolean registerAnimations(Clips c) {
        boolean ok = true;
        for (int e = 0; e < GFX_COUNT; e++) {
            int[] delays = new int[c.frames[e].length];
            java.util.Arrays.fill(delays, FX[e].delay);
            ok &= com.ralranor.graphics.animation.Animation.registerCustom(
                FIRST_ANIM + e, c.frames[e], delays, -1, 5);
        }
        return ok;
    }

    static void registerSpotAnims() {
        // The first cached spot anim is the template every effect copies, so nothing is registered
        // until it exists.
        if (com.ralranor.graphics.animation.SpotAnim.cache == null
                || com.ralranor.graphics.animation.SpotAnim.cache[0] == null) return; // no template spot anim yet
        // The cache grows to at least 3100 entries, enough for ids 3090-3099.
        if (com.ralranor.graphics.animation.SpotAnim.cache.length < FIRST_GFX + GFX_COUNT)
            com.ralranor.graphics.animation.SpotAnim.cache =
                java.util.Arrays.copyOf(com.ralranor.graphics.animation.SpotAnim.cache,
                    FIRST_GFX + GFX_COUNT);
        for (int e = 0; e < GFX_COUNT; e++) {
            com.ralranor.graphics.animation.SpotAnim s =
                com.ralranor.graphics.animation.SpotAnim.cache[0].copy(FIRST_GFX + e);
            // Recolours inherited from the template are dropped so the mesh colours show as built.
            s.removeRecolors();
            s.setModelId(FIRST_MODEL + e);
            s.setAnimation(FIRST_ANIM + e);
            s.setSizeXY(FX[e].sizeXY);
            s.setSizeZ(FX[e].sizeZ);
            s.rotation = 0;
            s.shadow = 70;
            s.lightness = 0;
            s.cache();
        }
        spotAnimsRegistered = true;
    }
    static boolean spotAnimsRegistered;

    // ═══ 1. slash — three claw streaks ═══════════════════════════════════
    static { FX[0] = new Fx(14, 2, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            // Everything below fades together through label 2.
            m.alphaGroup = 1;
            int[][] layer = {{20, WHITE}, {80, BLOOD}, {140, RED}};
            double[] thick = {3, 7, 12};
            for (int c = -1; c <= 1; c++) {
                int n = 8;
                double[][] path = new double[n][];
                for (int i = 0; i < n; i++) {
                    double t = (double) i / (n - 1);
                    path[i] = p(70 - 140 * t + c * 26, 190 - 150 * t + c * 10,
                        50 + 22 * Math.sin(Math.PI * t));
                }
                for (int l = 0; l < layer.length; l++) {
                    m.alpha = layer[l][0];
                    streak(m, path, thick[l], layer[l][1]);
                }
                // a spark-emitting shard near the claw tip
                m.alpha = 60; m.particle = pidSpark + 1;
                m.shard(path[n - 2], p(path[n - 2][0] - 30, path[n - 2][1] - 20, path[n - 2][2] + 10),
                    5, 2, BLOOD, new double[] {0, 0, 1});
                m.particle = 0;
            }
            m.alpha = 0; m.alphaGroup = 0;
        }
        SkinList skin() {
            return skinOf(new int[] {0, 3, 5}, new int[][] {
                {}, {0}, {1},   // origin, scale bone 0, fade alpha group 1
            });
        }
        int[][] steps(int i, double t) {
            // The scale reaches 1.0 at t = 0.30 and starts at 0.05. Depth stays at 1.
            double s = 0.05 + 0.95 * clamp01(t / 0.30); // streaks grow, then fade
            return new int[][] {
                {0, -70, -190, -50},
                {1, sc(s), sc(s), sc(1)},
                {2, fade(20, (t - 0.35) / 0.65), 0, 0},
            };
        }
    }; }

    // ═══ 2. bite — two jaws snap shut ════════════════════════════════════
    static { FX[1] = new Fx(14, 2, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            m.alphaGroup = 1;
            // Each jaw gets its own bone so labels 0 and 1 can move them apart.
            for (int jaw = 0; jaw < 2; jaw++) { // bone 0 = upper, bone 1 = lower
                m.bone = jaw;
                double h = jaw == 0 ? 150 : 40, dir = jaw == 0 ? -1 : 1;
                for (int k = -3; k <= 3; k++) {
                    double a = Math.toRadians(k * 20);
                    double x = Math.sin(a) * 70, f = Math.cos(a) * 70 - 40;
                    m.alpha = 30;
                    // The canines at k = ±2 get a 46 rise against 32 for the other teeth.
                    m.spike(p(x, h, f), p(x * 0.92, h + dir * (k == -2 || k == 2 ? 46 : 32), f * 0.92),
                        8, k == -2 || k == 2 ? WHITE : PINK); // canines are longest
                }
                m.alpha = 110;
                double[][] arc = new double[7][];
                for (int k = 0; k < 7; k++) {
                    double a = Math.toRadians(-60 + 20 * k);
                    arc[k] = p(Math.sin(a) * 74, h - dir * 4, Math.cos(a) * 74 - 40);
                }
                streak(m, arc, 9, RED);
            }
            // Bone 2 is scaled by label 3 only.
            m.bone = 2; // glow between the jaws
            m.alpha = 70; m.particle = pidSpark + 1;
            blob(m, 0, 95, 0, 36, 0, BLOOD);
            m.particle = 0;
            m.alpha = 0; m.alphaGroup = 0;
        }
        SkinList skin() {
            // upper jaw, lower jaw, origin, glow scale, fade
            return skinOf(new int[] {1, 1, 0, 3, 5}, new int[][] {
                {0}, {1}, {}, {2}, {1},
            });
        }
        int[][] steps(int i, double t) {
            // the jaws snap shut over the first 35%, then the glow bursts and fades
            double close = clamp01(t / 0.35);
            // The jaws start ±45 apart and meet at t = 0.35. The easing keeps them mostly open
            // early.
            double open = 1 - close * close; // ease-in close
            // The glow is kept near zero until the bite lands, then grows from 0.4 to 1.7 by t =
            // 0.65.
            double burst = t < 0.35 ? 0.01 : 0.4 + 1.3 * clamp01((t - 0.35) / 0.30);
            return new int[][] {
                {0, 0, (int) Math.round(-45 * open), 0}, {1, 0, (int) Math.round(45 * open), 0},
                {2, 0, -95, 0}, {3, sc(burst), sc(burst), sc(burst)},
                {4, fade(30, (t - 0.45) / 0.55), 0, 0},
            };
        }
    }; }

    // ═══ 3. barrier — a ring of flame shards ═════════════════════════════
    static { FX[2] = new Fx(50, 3, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            m.alphaGroup = 1;
            // sixteen flame shards around the rim, each with a smaller inner shard
            for (int k = 0; k < 16; k++) {
                // Odd shards are nudged round by 0.12 rad, and the radius and height vary with k,
                // so the ring is irregular.
                double a = 2 * Math.PI * k / 16 + (k % 2) * 0.12, r = 300 + k % 3 * 22,
                    h = 230 + (k * 7 % 5) * 45, ca = Math.cos(a), sa = Math.sin(a);
                m.alpha = 70; m.particle = k % 3 == 0 ? pidEmber + 1 : 0; // every third emits embers
                m.shard(p(ca * r, 0, sa * r), p(ca * (r + 70), h, sa * (r + 70)),
                    46, 14, k % 2 == 0 ? BLOOD : RED, new double[] {ca, 0, sa});
                m.alpha = 30;
                m.particle = 0;
                m.shard(p(ca * (r - 30), 0, sa * (r - 30)),
                    p(ca * (r - 10), h * 0.45, sa * (r - 10)), 22, 8, PINK, new double[] {ca, 0, sa});
            }
            m.alpha = 120;
            groundRing(m, 320, 3, 26, CRIMSON, 24);
            m.alpha = 60;
            groundRing(m, 300, 2, 8, BLOOD, 24);
            m.particle = 0; m.alpha = 0; m.alphaGroup = 0;
        }
        SkinList skin() {
            return skinOf(new int[] {0, 3, 5}, new int[][] {
                {}, {0}, {1},   // origin, scale bone 0, fade alpha group 1
            });
        }
        int[][] steps(int i, double t) {
            // the shards rise fast, hold, then sink near the end
            double rise = clamp01(t / 0.08);
            double sink = clamp01((t - 0.88) / 0.12);
            // The height never drops below 0.03, and at the end it sinks to 10% of its full value.
            double h = Math.max(0.03, (0.25 + 0.75 * rise) * (1 - 0.9 * sink));
            // Flicker only adds fade. At full height the fade follows whichever of rise-in, sink
            // or flicker is largest.
            double flicker = 0.18 * (0.5 + 0.5 * Math.sin(i * 2.3));
            return new int[][] {
                {0, 0, 0, 0}, {1, sc(1), sc(h), sc(1)},
                {2, fade(30, Math.max(Math.max(1 - rise, sink), flicker)), 0, 0},
            };
        }
    }; }

    // ═══ 4. howl wind-up — rings expand ══════════════════════════════════
    static { FX[3] = new Fx(30, 2, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            m.alphaGroup = 1;
            for (int k = 0; k < 3; k++) {
                m.bone = k;
                m.alpha = 70;
                // All three inner rings have the same radius; labels 1-3 scale them to different
                // sizes.
                groundRing(m, HOWL_RADIUS, 3, 12, k == 1 ? RED : BLOOD, 40);
            }
            m.bone = 3; // the outer ring
            m.alpha = 50;
            groundRing(m, HOWL_RADIUS, 4, 18, CRIMSON, 40);
            m.alpha = 0; m.alphaGroup = 0;
        }
        SkinList skin() {
            return skinOf(new int[] {0, 3, 3, 3, 5}, new int[][] {
                {}, {0}, {1}, {2}, {1}, // three expanding rings, fade
            });
        }
        int[][] steps(int i, double t) {
            // three rings expand in staggered cycles while the group fades in
            return new int[][] {
                {0, 0, 0, 0},
                {1, sc(0.15 + 0.85 * (((double) i * delay / 40.0) % 1.0)), sc(1), sc(0.15 + 0.85 * (((double) i * delay / 40.0) % 1.0))},
                {2, sc(0.15 + 0.85 * ((1 / 3.0 + (double) i * delay / 40.0) % 1.0)), sc(1), sc(0.15 + 0.85 * ((1 / 3.0 + (double) i * delay / 40.0) % 1.0))},
                {3, sc(0.15 + 0.85 * ((2 / 3.0 + (double) i * delay / 40.0) % 1.0)), sc(1), sc(0.15 + 0.85 * ((2 / 3.0 + (double) i * delay / 40.0) % 1.0))},
                {4, fade(50, 0.7 * (1 - clamp01(t / 0.90))), 0, 0},
            };
        }
    }; }

    // ═══ 5. howl impact — ring and flame shards ══════════════════════════
    static { FX[4] = new Fx(30, 2, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            // bone 0: three concentric rings; bone 1: flame shards around the rim
            m.bone = 0;
            m.alphaGroup = 1;
            m.alpha = 40;
            groundRing(m, HOWL_RADIUS, 8, 16, PINK, 48);
            m.alpha = 100;
            groundRing(m, HOWL_RADIUS - 30, 5, 34, RED, 48);
            m.alpha = 150;
            groundRing(m, HOWL_RADIUS - 80, 3, 46, CRIMSON, 48);
            m.bone = 1;
            m.alpha = 60;
            for (int k = 0; k < 24; k++) {
                // Radii fall between 0.8 and 1.0 of HOWL_RADIUS. The tangent direction below leans
                // each shard around the ring.
                double a = 2 * Math.PI * k / 24 + (k % 3) * 0.13, r = HOWL_RADIUS * (0.8 + 0.2 * (k * 5 % 4) / 3),
                    ca = Math.cos(a), sa = Math.sin(a);
                m.particle = k % 4 == 0 ? pidSpark + 1 : 0; // every fourth emits sparks
                m.shard(p(ca * r, 0, sa * r), p(ca * (r + 60), 120 + (k % 4) * 60, sa * (r + 60)),
                    18, 3, k % 2 == 0 ? BLOOD : RED, new double[] {-sa, 0, ca});
            }
            m.particle = 0;
            m.alpha = 0; m.alphaGroup = 0;
        }
        SkinList skin() {
            return skinOf(new int[] {0, 3, 3, 5}, new int[][] {
                {}, {0, 1}, {1}, {1},   // origin, spread everything, raise shards, fade
            });
        }
        int[][] steps(int i, double t) {
            // the ring spreads out quickly, the shards swell and sink, then all fades
            double ring = 0.08 + 0.92 * Math.sqrt(clamp01(t / 0.40));
            // Multiplying t by 1.3 makes the shards finish swelling and sinking by about t = 0.77.
            // They are held at 0.02 rather than vanishing.
            double rise = Math.max(0.02, env(t * 1.3, 0.35));
            return new int[][] {
                {0, 0, 0, 0},
                {1, sc(ring), sc(1), sc(ring)},
                {2, sc(1), sc(rise), sc(1)},
                {3, fade(40, (t - 0.35) / 0.65), 0, 0},
            };
        }
    }; }

    // ═══ 6. leap mark — pulsing target ring ══════════════════════════════
    static { FX[5] = new Fx(40, 3, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            m.alphaGroup = 1;
            m.bone = 0; // target rings and fissures
            m.alpha = 60;
            groundRing(m, LEAP_RADIUS, 3, 14, RED, 28);
            m.alpha = 120;
            groundRing(m, LEAP_RADIUS - 18, 2, 22, CRIMSON, 28);
            m.alpha = 50;
            for (int c = -1; c <= 1; c++) { // three fissures across the mark
                double[][] path = new double[6][];
                for (int i = 0; i < 6; i++) {
                    double t = i / 5.0;
                    path[i] = p(c * 70 + 40 - 80 * t, 2, -170 + 340 * t);
                }
                streak(m, path, 16, BLOOD);
            }
            m.bone = 1; // inner ember ring
            m.alpha = 90;
            m.particle = pidEmber + 1;
            groundRing(m, 160, 2, 10, BLOOD, 16);
            m.particle = 0;
            m.alpha = 0; m.alphaGroup = 0;
        }
        SkinList skin() {
            return skinOf(new int[] {0, 3, 3, 5}, new int[][] {
                {}, {0}, {1}, {1},   // origin, outer mark, inner ring, fade
            });
        }
        int[][] steps(int i, double t) {
            // the mark pulses faster over time while the inner ring closes in,
            // then everything vanishes at the end
            double beat = i * delay;
            return new int[][] {
                {0, 0, 0, 0},
                {1, sc(1.0 + 0.05 * Math.sin(beat * (0.15 + 0.35 * clamp01(beat / 110)))),
                    sc(1), sc(1.0 + 0.05 * Math.sin(beat * (0.15 + 0.35 * clamp01(beat / 110))))},
                {2, sc(Math.max(0.05, 2.0 - 1.9 * clamp01(beat / 112))), sc(1),
                    sc(Math.max(0.05, 2.0 - 1.9 * clamp01(beat / 112)))},
                {3, fade(50, 0.55 * (1 - clamp01(beat / 100)) + clamp01((beat - 116) / 4)), 0, 0},
            };
        }
    }; }

    // ═══ 7. leap landing — rings, dust billow and flying rocks ═══════════
    // bone 0 = impact rings, bone 1 = dust billow, bones 2.. = rocks that arc
    // outward and fall
    static { FX[6] = new Fx(26, 2, 128, 128) {
        // The rock count sets both the skin length and the steps length; the two must stay equal.
        final int rocks = 12;
        void mesh(InfernalOverlord.Mesh m) {
            m.bone = 0;
            m.alphaGroup = 1;
            m.alpha = 60;
            groundRing(m, 320, 6, 20, PINK, 32);
            m.alpha = 120;
            groundRing(m, 290, 4, 40, RED, 32);
            m.bone = 1;
            // The rings, dust and rocks use separate alpha groups 1, 2 and 3 so each fades on its
            // own.
            m.alphaGroup = 2;
            m.alpha = 110; // the dust billow
            for (int k = 0; k < 8; k++) {
                double a = 2 * Math.PI * k / 8;
                blob(m, Math.cos(a) * 220, 40, Math.sin(a) * 220, 70, k + 3, DUST);
            }
            m.alphaGroup = 3;
            // The rocks are fully opaque until the last fade.
            m.alpha = 0;
            for (int k = 0; k < rocks; k++) {
                m.bone = 2 + k;
                double a = 2 * Math.PI * k / rocks + 0.2;
                blob(m, Math.cos(a) * 160, 20, Math.sin(a) * 160,
                    12 + (k % 3) * 6, k + 9, k % 3 == 0 ? DARK : ROCK);
            }
            m.alphaGroup = 0;
        }
        SkinList skin() {
            // The row layout is 0 origin, 1 rings, 2 dust, 3..14 rocks, 15..17 fades. steps()
            // relies on the same order.
            int n = 3 + rocks * 1 + 3; // origin, ring scale, dust scale, rocks, three fades
            int[] ops = new int[n];
            int[][] groups = new int[n][];
            ops[0] = 0; groups[0] = new int[0];
            ops[1] = 3; groups[1] = new int[] {0};
            ops[2] = 3; groups[2] = new int[] {1};
            for (int k = 0; k < rocks; k++) { ops[3 + k] = 1; groups[3 + k] = new int[] {2 + k}; }
            ops[n - 3] = 5; groups[n - 3] = new int[] {1}; // fades the rings
            ops[n - 2] = 5; groups[n - 2] = new int[] {2}; // fades the dust
            ops[n - 1] = 5; groups[n - 1] = new int[] {3}; // fades the rocks
            return skinOf(ops, groups);
        }
        int[][] steps(int i, double t) {
            int n = 3 + rocks + 3;
            int[][] st = new int[n][];
            double beat = i * delay;
            st[0] = new int[] {0, 0, 0, 0};
            double ring = 0.2 + 1.0 * Math.sqrt(clamp01(t / 0.45)); // rings spreading out
            st[1] = new int[] {1, sc(ring), sc(1), sc(ring)};
            double dust = 0.5 + 0.9 * clamp01(t / 0.60); // billow swelling out
            st[2] = new int[] {2, sc(dust), sc(dust * 0.8), sc(dust)};
            for (int k = 0; k < rocks; k++) {
                double a = 2 * Math.PI * k / rocks + 0.2;
                // Each rock follows a parabola with launch speed 9..15 and fall 0.35 per tick².
                // For k = 0 it peaks near beat 13 at about 58, and it is held at -20 once below
                // ground.
                double h = Math.max(-20, (9 + (k % 4) * 2) * beat - 0.35 * beat * beat);
                double out = (4 + k % 3) * beat;
                // The height is negated in the y component, and z uses -sin(a), so each rock flies
                // out along the angle it was placed at.
                st[3 + k] = new int[] {3 + k, (int) Math.round(Math.cos(a) * out),
                    (int) Math.round(-h), (int) Math.round(-Math.sin(a) * out)};
            }
            st[n - 3] = new int[] {n - 3, fade(60, (t - 0.25) / 0.60), 0, 0};
            // The dust starts at full fade and fades in by t = 0.12. It then fades out from t =
            // 0.40.
            st[n - 2] = new int[] {n - 2, fade(110, Math.max(1 - clamp01(t / 0.12), (t - 0.40) / 0.60)), 0, 0}; // dust fades in, then out
            // the rocks vanish for the last frames
            st[n - 1] = new int[] {n - 1, fade(0, t > 0.85 ? 1 : 0), 0, 0};
            return st;
        }
    }; }

    // ═══ 8. spit — glob with a spinning spark tail ═══════════════════════
    static { FX[7] = new Fx(10, 2, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            m.bone = 0;
            m.particle = pidEmber + 1;
            blob(m, 0, 0, 0, 22, 0, BLOOD); // ember-trailing core
            m.particle = 0;
            m.alpha = 160;
            // The shadow shell is larger than the core and wraps around it.
            blob(m, 0, 0, 0, 30, 4, SHADOW);
            m.bone = 1; // trailing shards
            m.alpha = 50;
            for (int k = 0; k < 5; k++) {
                double a = 2 * Math.PI * k / 5, x = Math.cos(a) * 18, h = Math.sin(a) * 18;
                m.particle = k % 2 == 0 ? pidSpark + 1 : 0; // alternating spark emitters
                m.shard(p(x, h, 12), p(x * 1.5, h * 1.5, -80), 16, 3,
                    k % 2 == 0 ? RED : EMBER, new double[] {1, 0, 0});
            }
            m.alpha = 0; m.particle = 0;
        }
        SkinList skin() {
            return skinOf(new int[] {0, 2, 3}, new int[][] {
                {}, {1}, {0},   // origin, spin the tail, pulse the core
            });
        }
        int[][] steps(int i, double t) {
            // the tail turns 36° per frame while the core pulses twice per clip
            double pulse = 1.0 + 0.18 * Math.sin(2 * Math.PI * 2 * i / frames);
            return new int[][] {
                {0, 0, 0, 0},
                {1, 0, 0, units(36.0 * i)},
                {2, sc(pulse), sc(pulse), sc(pulse)},
            };
        }
    }; }

    // ═══ 9. burn — flare and rising smoke ════════════════════════════════
    static { FX[8] = new Fx(14, 2, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            m.bone = 0;
            m.alpha = 50;
            m.alphaGroup = 1;
            blob(m, 0, 80, 0, 28, 0, ORANGE); // the flare core
            m.bone = 1; // flame shards rising around it
            m.alpha = 60;
            for (int k = 0; k < 8; k++) {
                double a = 2 * Math.PI * k / 8, c = Math.cos(a), s = Math.sin(a);
                m.particle = k % 2 == 0 ? pidSpark + 1 : 0; // alternating spark emitters
                m.shard(p(c * 12, 20, s * 12), p(c * 36, 130 + (k % 3) * 22, s * 36),
                    16, 3, k % 3 == 0 ? CRIMSON : RED, new double[] {-s, 0, c});
            }
            m.particle = pidShadow + 1;
            m.alpha = 140;
            // a smoke puff above the flames, emitting shadow particles
            blob(m, 0, 140, 0, 30, 5, SMOKE);
            m.particle = 0;
            m.alpha = 0; m.alphaGroup = 0;
        }
        SkinList skin() {
            return skinOf(new int[] {0, 3, 3, 5}, new int[][] {
                {}, {0}, {1}, {1},
            });
        }
        int[][] steps(int i, double t) {
            // the core flares and shrinks away while the flames grow, then all fades
            double fl = 1.5 * env(t * 1.6, 0.30);
            double b = 0.30 + 1.0 * clamp01(t / 0.45);
            return new int[][] {
                {0, 0, -50, 0},
                {1, sc(fl), sc(fl), sc(fl)},
                {2, sc(b), sc(b), sc(b)},
                {3, fade(50, (t - 0.40) / 0.60), 0, 0},
            };
        }
    }; }

    // ═══ 10. death implosion — shadow pool and rising wisps ══════════════
    private static final double[][] WISPS = {
        {-90, -200}, {0, -250}, {90, -200}, {-110, -40},
        {110, -40}, {-80, 140}, {80, 140}, {0, 60} };
    static { FX[9] = new Fx(50, 3, 128, 128) {
        void mesh(InfernalOverlord.Mesh m) {
            m.bone = 0; // shadow pool + ring
            m.alphaGroup = 1;
            m.alpha = 70;
            blob(m, 0, -30, 0, 300, 0, SHADOW);
            m.alpha = 100;
            m.particle = pidSoul + 1;
            groundRing(m, 280, 2, 16, CRIMSON, 20);
            m.particle = 0;
            for (int k = 0; k < WISPS.length; k++) { // each wisp has its own bone
                // Bones 1..8 are the wisps, matched to labels 2..9.
                m.bone = 1 + k;
                m.alphaGroup = 2;
                m.alpha = 110;
                m.particle = k % 2 == 0 ? pidShadow + 1 : pidSoul + 1; // alternating emitters
                blob(m, WISPS[k][0], 120, WISPS[k][1], 50, k + 2, k % 3 == 0 ? CRIMSON : SMOKE);
                m.particle = 0;
                blob(m, WISPS[k][0] * 1.1, 220, WISPS[k][1] * 1.1, 40, k + 9, SHADOW);
                double[][] path = new double[5][];
                for (int i = 0; i < 5; i++)
                    path[i] = p(WISPS[k][0] + 40 * Math.cos(i * 1.4 + k), 60 + 70 * i,
                        WISPS[k][1] + 40 * Math.sin(i * 1.4 + k));
                streak(m, path, 8, k % 2 == 0 ? RED : BLOOD);
            }
            m.particle = 0;
            m.alpha = 0; m.alphaGroup = 0;
        }
        SkinList skin() {
            // The row layout is 0 origin, 1 pool, 2..9 wisps, 10 pool fade, 11 wisps fade; steps()
            // builds the same order.
            int n = 2 + WISPS.length + 2; // origin, pool scale, wisps, two fades
            int[] ops = new int[n];
            int[][] groups = new int[n][];
            ops[0] = 0; groups[0] = new int[0];
            ops[1] = 3; groups[1] = new int[] {0};
            for (int k = 0; k < WISPS.length; k++) {
                ops[2 + k] = 1; groups[2 + k] = new int[] {1 + k};
            }
            ops[n - 2] = 5; groups[n - 2] = new int[] {1}; // fades the pool and ring
            ops[n - 1] = 5; groups[n - 1] = new int[] {2}; // fades the wisps
            return skinOf(ops, groups);
        }
        int[][] steps(int i, double t) {
            int n = 2 + WISPS.length + 2;
            int[][] st = new int[n][];
            // beat runs from 0 to 147 over 50 frames with delay 3.
            double beat = i * delay;
            st[0] = new int[] {0, 0, 0, 0};
            // The pool spreads from 0.1 to 1.0 between ticks 40 and 90. It stays flat at 0.12 in
            // height.
            double pool = 0.1 + 0.9 * clamp01((beat - 40) / 50); // the pool spreads out
            st[1] = new int[] {1, sc(pool), sc(0.12), sc(pool)};
            for (int k = 0; k < WISPS.length; k++) {
                // Wisp k starts rising 4 ticks after wisp k - 1, from tick 60, at 2.6 units per
                // tick.
                double rise = Math.max(0, beat - 60 - k * 4) * 2.6; // staggered rise
                st[2 + k] = new int[] {2 + k, 0, (int) Math.round(-rise), 0};
            }
            // The pool fades in over ticks 30-50 and out from tick 125. By the last frame, tick
            // 147, that is 22/25 = 0.88 of the full fade.
            st[n - 2] = new int[] {n - 2, fade(70, Math.max(1 - clamp01((beat - 30) / 20), // pool fades in…
                clamp01((beat - 125) / 25))), 0, 0};                                        // …and out at the end
            st[n - 1] = new int[] {n - 1, fade(110, Math.max(1 - clamp01((beat - 56) / 14), // wisps fade in…
                clamp01((beat - 115) / 35))), 0, 0};                                        // …and out at the end
            return st;
        }
    }; }
}
