/*
 * Builds five fire effects. Each one has a procedural model, a synthetic animation and a
 * spot-animation entry, and they are linked by id. ensureRegistered works in stages and may be
 * called repeatedly. Model builders go into Model.customModels on the first call. Animations are
 * registered only once Animation.anims and FrameReader.animationlist exist, and spot animations
 * only after the animations succeeded and SpotAnim.cache has an entry 0 to copy. A stage that
 * returns false leaves its flag unset, so a later call tries it again.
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

public final class PilgrimTyrantEffects {

    public static final int GFX_SKY_FLASH = 3127;
    public static final int GFX_TRACER = 3128;
    public static final int GFX_FIREBALL = 3129;
    public static final int GFX_RING = 3130;
    public static final int GFX_BLAST = 3131;

    private static final int FLASH_MODEL = 199977;
    private static final int TRACER_MODEL = 199978;
    private static final int FIREBALL_MODEL = 199979;
    private static final int RING_MODEL = 199980;
    private static final int BLAST_MODEL = 199981;

    private static final int ANIM_FLASH = 30249;
    private static final int ANIM_TRACER = 30250;
    private static final int ANIM_FIREBALL = 30251;
    private static final int ANIM_RING = 30252;
    private static final int ANIM_BLAST = 30253;

    /**
     * All 82 synthetic frames of the five animations live under this one frame file. A frame
     * reference is FILE_BIT ORed with the frame's position in that file.
     */
    private static final int FRAME_FILE = 5001;
    /** Frame file id in the high bits of a frame reference. */
    private static final int FILE_BIT = FRAME_FILE << 16;

    /** Model-space muzzle position. */
    static final double MUZZLE_X = -75.0;
    /**
     * The flash model is placed around this point. registerAnimations rounds it to the frame
     * origin (-75, -692, -105).
     */
    static final double MUZZLE_H = 692.0;
    static final double MUZZLE_F = 105.0;

    /**
     * Each delay is passed both to every synthetic frame and to InfernalOverlord.delays. Each
     * frame count sizes that animation's reference array.
     */
    private static final int FLASH_DELAY = 2;
    private static final int SHOT_GAP = 8;
    private static final int FLASH_FRAMES = 22;
    private static final int TRACER_FRAMES = 6;
    private static final int TRACER_DELAY = 2;
    private static final int FIREBALL_FRAMES = 8;
    private static final int FIREBALL_DELAY = 2;
    private static final int RING_FRAMES = 30;
    private static final int RING_DELAY = 3;
    private static final int BLAST_FRAMES = 16;
    private static final int BLAST_DELAY = 3;

    // Fire palette with smoke and scorch accents.
    private static int hsl(int h, int s, int l) {
        // Packs lightness into bits 0-6, saturation into bits 7-9 and hue from bit 10 up, so s
        // must stay within 0-7 and l within 0-127. For example, WHITE is (8<<10)|(2<<7)|124 =
        // 8572.
        return (h << 10) | (s << 7) | l;
    }
    private static final int WHITE = hsl(8, 2, 124);
    private static final int YELLOW = hsl(9, 7, 106);
    private static final int GOLD = hsl(7, 7, 92);
    private static final int ORANGE = hsl(5, 7, 80);
    private static final int RED = hsl(2, 7, 64);
    private static final int DEEP_RED = hsl(1, 7, 46);
    private static final int SMOKE = hsl(8, 0, 88);
    private static final int SMOKE_DARK = hsl(8, 0, 58);
    private static final int SCORCH = hsl(4, 3, 22);
    private static final int EMBER = hsl(4, 7, 70);

    private static boolean modelsRegistered;
    private static boolean animationsRegistered;
    private static boolean spotAnimsRegistered;

    private PilgrimTyrantEffects() {
    }

    public static synchronized void ensureRegistered() {
        if (!modelsRegistered) {
            // Method references are stored here, so each create method runs only when its map
            // entry is invoked, not now.
            Model.customModels.put(FLASH_MODEL, PilgrimTyrantEffects::createFlash);
            Model.customModels.put(TRACER_MODEL, PilgrimTyrantEffects::createTracer);
            Model.customModels.put(FIREBALL_MODEL, PilgrimTyrantEffects::createFireball);
            Model.customModels.put(RING_MODEL, PilgrimTyrantEffects::createRing);
            Model.customModels.put(BLAST_MODEL, PilgrimTyrantEffects::createBlast);
            modelsRegistered = true;
        }
        // The animations need both engine tables; until both exist this stage is skipped and
        // retried on the next call.
        if (!animationsRegistered && Animation.anims != null && FrameReader.animationlist != null) {
            animationsRegistered = registerAnimations();
        }
        // Spot animations reference the animation ids, so they wait until registerAnimations has
        // returned true.
        if (animationsRegistered && !spotAnimsRegistered) {
            spotAnimsRegistered = registerSpotAnims();
        }
    }

    private static double[] p(double x, double h, double f) {
        return InfernalOverlord.p(x, h, f);
    }

    private static double[] polar(double r, double a, double h) {
        // Gives a point at radius r and angle a (in radians) in the x-forward plane, at height h;
        // a = 0 lies on +x.
        return p(Math.cos(a) * r, h, Math.sin(a) * r);
    }

    // ------------------------------------------------------------- Models --

    /** Muzzle flash: a white core, star shards, rising streaks and a smoke
     *  puff above the muzzle. */
    static Model createFlash() {
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();

        // Bone 0: the bright core and its crown spikes spraying outward
        // from the muzzle.
        double[] c = p(MUZZLE_X, MUZZLE_H, MUZZLE_F);
        // The core sits 10 above the muzzle point c. The eight crown shards alternate reach 60 and
        // 38, and yellow and orange, by index parity.
        m.bone = 0;
        m.octa(p(c[0], c[1] + 10, c[2]), 22, 1.0, WHITE);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8.0 + 0.2;
            double r = (i % 2 == 0) ? 60 : 38;
            m.shard(p(c[0], c[1] + 6, c[2]),
                    p(c[0] + Math.cos(a) * r, c[1] + 18, c[2] + Math.sin(a) * r),
                    18, 5.0, i % 2 == 0 ? YELLOW : ORANGE, new double[]{0, 1, 0});
        }
        // Six long streaks rising from the muzzle.
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6.0;
            // Lengths cycle 110, 135, 160 with i % 3, so streak 4 is 135 long.
            double len = 110 + 25 * (i % 3);
            m.shard(p(c[0], c[1] + 6, c[2]),
                    p(c[0] + Math.cos(a) * 22, c[1] + len, c[2] + Math.sin(a) * 22),
                    22, 5.0, i % 2 == 0 ? YELLOW : WHITE, new double[]{Math.cos(a), 0, Math.sin(a)});
        }

        // Bone 1: the lingering smoke puff above the muzzle.
        m.bone = 1;
        for (int i = 0; i < 9; i++) {
            double a = Math.PI * 2 * i / 9.0;
            // Puffs sit on a circle of radius 26, lifted 70, 84 or 98 by i % 3 and sized 24 or 30
            // by parity; every third one is dark smoke.
            m.octa(p(c[0] + Math.cos(a) * 26, c[1] + 70 + (i % 3) * 14, c[2] + Math.sin(a) * 26),
                    24 + (i % 2) * 6, 0.9, i % 3 == 0 ? SMOKE_DARK : SMOKE);
        }
        return InfernalOverlord.build(m);
    }

    /** Tracer: a white bolt with a flame trail. */
    static Model createTracer() {
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
        // The core goes on bone 1 and the trail on bone 0. projectileSkin rotates group 0 and
        // scales group 1, so the trail spins while the core pulses.
        m.bone = 1;
        m.octa(p(0, 0, 0), 10, 1.0, WHITE);
        m.bone = 0;
        for (int i = 0; i < 4; i++) {
            double a = Math.PI * 2 * i / 4.0 + 0.4;
            // Trail shards run from a ring of radius 4 back to -150 or -170 along forward, by
            // parity.
            m.shard(p(Math.cos(a) * 4, Math.sin(a) * 4, -2),
                    p(Math.cos(a) * 8, Math.sin(a) * 8, -150 - 20 * (i % 2)),
                    12, 3.0, i % 2 == 0 ? YELLOW : ORANGE, new double[]{-Math.sin(a), Math.cos(a), 0});
        }
        return InfernalOverlord.build(m);
    }

    /** Fireball: a bright core wreathed in orange. */
    static Model createFireball() {
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
        m.bone = 0;
        m.octa(p(0, 0, 0), 34, 1.0, YELLOW);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8.0;
            // Eight wreath blobs of size 20 on a ring of radius 26 sit 6 behind the core. Like the
            // core, they are on bone 0, the group the fireball animation turns.
            m.octa(p(Math.cos(a) * 26, Math.sin(a) * 26, -6),
                    20, 1.0, i % 2 == 0 ? ORANGE : GOLD);
        }
        // A tail of tongues along -f.
        m.bone = 1;
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10.0 + 0.3;
            // Lengths cycle 150, 200, 250 and colours cycle red, orange, deep red with the same i
            // % 3, so each length always pairs with one colour.
            double len = 150 + 50 * (i % 3);
            m.shard(p(Math.cos(a) * 18, Math.sin(a) * 18, -10),
                    p(Math.cos(a) * 34, Math.sin(a) * 34, -len),
                    30, 4.0, (i % 3 == 0) ? RED : (i % 3 == 1 ? ORANGE : DEEP_RED),
                    new double[]{-Math.sin(a), Math.cos(a), 0});
        }
        // Loose embers shedding behind the ball.
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6.0 + 0.5;
            // Embers share bone 1 with the tail. They sit 46 out and 90, 120 or 150 behind.
            m.octa(p(Math.cos(a) * 46, Math.sin(a) * 46, -90 - 30 * (i % 3)),
                    7, 1.0, EMBER);
        }
        return InfernalOverlord.build(m);
    }

    /** Scorch ring: a ground band, vertical flame curtains and an ember
     *  core. */
    static Model createRing() {
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();

        // Bone 0: the scorch band on the ground.
        m.bone = 0;
        for (int i = 0; i < 20; i++) {
            double a = Math.PI * 2 * i / 20.0;
            // Twenty ground shards span radius 160 to 214 at height 3. Each is skewed 0.2 radians
            // round the ring, alternating scorch and deep red.
            m.shard(polar(160, a, 3), polar(214, a + 0.2, 3), 56, 2.0,
                    i % 2 == 0 ? SCORCH : DEEP_RED, new double[]{0, 1, 0});
        }

        // Bone 1: the flame curtains standing on the ring; the animation
        // scales their height.
        m.bone = 1;
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2 * i / 16.0 + 0.1;
            // Curtain heights cycle 46, 72, 98; the ring animation scales this bone only on y.
            double h = 46 + 26 * (i % 3);
            m.shard(polar(190, a, 2), polar(186, a + 0.05, h), 30, 3.0,
                    i % 2 == 0 ? ORANGE : YELLOW,
                    new double[]{Math.cos(a), 0, Math.sin(a)});
        }

        // Bone 2: the ember core at a fixed low height.
        m.bone = 2;
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10.0 + 0.4;
            // Embers alternate between radius 110 and 55, all at height 8, around one larger
            // orange blob at the centre.
            m.octa(polar(i % 2 == 0 ? 110 : 55, a, 8), 11, 0.6,
                    i % 2 == 0 ? EMBER : RED);
        }
        m.octa(p(0, 8, 0), 18, 0.5, ORANGE);
        return InfernalOverlord.build(m);
    }

    /** Blast: a white glare, outward flame spokes, and rising spikes with a
     *  smoke head. */
    static Model createBlast() {
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();

        // Bone 0: the white core glare.
        m.bone = 0;
        // The glare has its own bone, so the blast animation can shrink it without touching the
        // spokes or spikes.
        m.octa(p(0, 40, 0), 46, 0.9, WHITE);

        // Bone 1: flame spokes bursting outward from the centre.
        m.bone = 1;
        for (int i = 0; i < 18; i++) {
            double a = Math.PI * 2 * i / 18.0;
            // Reach cycles 160, 190, 220 and tip height is 30 or 50 by parity. Each tip is turned
            // 0.1 radians past its base.
            double reach = 160 + 30 * (i % 3);
            m.shard(polar(16, a, 4), polar(reach, a + 0.1, 30 + 20 * (i % 2)), 40, 5.0,
                    (i % 3 == 0) ? RED : (i % 3 == 1 ? ORANGE : YELLOW),
                    new double[]{-Math.sin(a), 0, Math.cos(a)});
        }

        // Bone 2: rising spikes and the smoke head.
        m.bone = 2;
        for (int i = 0; i < 12; i++) {
            double a = Math.PI * 2 * i / 12.0 + 0.3;
            // Spike heights cycle 120, 170, 220. The smoke blobs that follow share this bone at
            // height 190 or 210, so the head scales with the spikes.
            double h = 120 + 50 * (i % 3);
            m.shard(polar(24, a, 10), polar(48, a + 0.3, h), 34, 4.0,
                    i % 2 == 0 ? ORANGE : YELLOW, new double[]{Math.cos(a), 0, Math.sin(a)});
        }
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * 2 * i / 6.0;
            m.octa(polar(40, a, 190 + 20 * (i % 2)), 30, 0.9, i % 2 == 0 ? SMOKE_DARK : SMOKE);
        }
        return InfernalOverlord.build(m);
    }

    // --------------------------------------------------------- Animations --

    /** Degrees to 2048-step angle units. */
    private static int units(double deg) {
        // Maps degrees onto 2048 steps per turn and masks to 0-2047: 90 gives 512, and 360 wraps
        // to 0.
        return (int) Math.round(deg * 2048.0 / 360.0) & 0x7FF;
    }

    private static int sc(double s) {
        // Converts a factor to the 128-based scale, where 128 means unchanged. The floor of 1
        // stops tiny factors reaching 0: 0.02 gives round(2.56) = 3, and 0.001 gives 1.
        return Math.max(1, (int) Math.round(128.0 * s));
    }

    private static double smooth(double u) {
        // Clamped smoothstep. Input outside 0-1 is pinned, so smooth(u / 0.2) stays 1 once u
        // passes 0.2; smooth(0.25) = 0.0625 * 2.5 = 0.15625.
        u = Math.max(0, Math.min(1, u));
        return u * u * (3 - 2 * u);
    }

    private static FrameReader fr(SkinList skins, int[][] steps, int delay) {
        // Each row is {label, x, y, z}. The rows are split, in order, into parallel arrays for
        // createSynthetic.
        int[] labels = new int[steps.length];
        int[] x = new int[steps.length];
        int[] y = new int[steps.length];
        int[] z = new int[steps.length];
        for (int i = 0; i < steps.length; i++) {
            labels[i] = steps[i][0];
            x[i] = steps[i][1];
            y[i] = steps[i][2];
            z[i] = steps[i][3];
        }
        return FrameReader.createSynthetic(skins, labels, x, y, z, delay);
    }

    private static boolean registerAnimations() {
        List<FrameReader> all = new ArrayList<>();
        // X keeps its sign while height and forward are negated for frame coordinates.
        int muzzleX = (int) Math.round(MUZZLE_X);
        int muzzleY = (int) Math.round(-MUZZLE_H);
        int muzzleZ = (int) Math.round(-MUZZLE_F);

        // Sky-flash: four quick core pops, then a swelling smoke plume that
        // rises and fades out at the end.
        SkinList flashSkin = new SkinList(new int[]{0, 3, 0, 3, 1},
                new int[][]{{}, {0}, {}, {1}, {1}});
        // Label 1 scales bone 0 and label 3 scales bone 1, while label 4 offsets bone 1 upward, as
        // the step rows show.
        int[] flash = new int[FLASH_FRAMES];
        {
            int framesPerShot = 4;
            for (int i = 0; i < FLASH_FRAMES; i++) {
                int phase = i % framesPerShot;
                int shot = i / framesPerShot;
                // Frames 0-15 are four shots of four phases, with core scale 1.2, 0.8, 0.35, 0.02.
                // Frames 16-21 hold 0.02, which sc turns into 3 rather than 0.
                double coreScale = (shot < 4) ? (phase == 0 ? 1.2 : phase == 1 ? 0.8 : phase == 2 ? 0.35 : 0.02) : 0.02;
                double u = i / (double) (FLASH_FRAMES - 1);
                double smokeSc = 0.4 + 1.2 * smooth(u);
                // The last four frames fade the smoke by (22 - i) / 5. At frame 21 this gives 1.6
                // * 0.2 = 0.32, which sc turns into 41.
                if (i >= FLASH_FRAMES - 4) smokeSc *= (FLASH_FRAMES - i) / 5.0;
                // The reference is taken before add, so it equals this frame's index in all; the
                // flash takes indices 0-21 and the tracer 22-27.
                flash[i] = FILE_BIT | all.size();
                all.add(fr(flashSkin, new int[][]{{0, muzzleX, muzzleY, muzzleZ},
                                {1, sc(coreScale), sc(coreScale), sc(coreScale)},
                                {2, muzzleX, muzzleY - 70, muzzleZ},
                                {3, sc(smokeSc), sc(smokeSc), sc(smokeSc)},
                                {4, 0, (int) Math.round(-90.0 * smooth(u)), 0}
                        }, FLASH_DELAY));
            }
        }

        // Tracer: spins about its flight axis while the bolt pulses.
        SkinList projectileSkin = new SkinList(new int[]{0, 2, 3},
                new int[][]{{}, {0}, {1}});
        int[] tracer = new int[TRACER_FRAMES];
        for (int i = 0; i < TRACER_FRAMES; i++) {
            // Six frames make one turn, 60 degrees apart. The pulse runs 0.85 to 1.15; at frame 1
            // it is 1.13, which sc turns into 145.
            double a = Math.PI * 2 * i / TRACER_FRAMES;
            double throb = 1.0 + 0.15 * Math.sin(a);
            tracer[i] = FILE_BIT | all.size();
            all.add(fr(projectileSkin, new int[][]{{0, 0, 0, 0},
                            {1, 0, 0, units(360.0 * i / TRACER_FRAMES)},
                            {2, sc(throb), sc(throb), sc(throb)}
                    }, TRACER_DELAY));
        }

        // Fireball: one full turn per cycle, breathing in diameter against
        // its length.
        int[] fireball = new int[FIREBALL_FRAMES];
        for (int i = 0; i < FIREBALL_FRAMES; i++) {
            // Using 2 * ph makes the ball breathe twice per turn. At frame 1, breathe is 1.18, so
            // x and z get sc 108 and y gets 151.
            double ph = Math.PI * 2 * i / FIREBALL_FRAMES;
            double breathe = 1.0 + 0.18 * Math.sin(2 * ph);
            fireball[i] = FILE_BIT | all.size();
            all.add(fr(projectileSkin, new int[][]{{0, 0, 0, 0},
                            {1, 0, 0, units(360.0 * i / FIREBALL_FRAMES)},
                            {2, sc(1.0 / breathe), sc(breathe), sc(1.0 / breathe)}
                    }, FIREBALL_DELAY));
        }

        // Scorch ring: the band turns slowly, the flame curtains swell and
        // flicker in height, the ember core pulses.
        SkinList ringSkin = new SkinList(new int[]{0, 2, 3, 3},
                new int[][]{{}, {0}, {1}, {2}});
        int[] ring = new int[RING_FRAMES];
        for (int i = 0; i < RING_FRAMES; i++) {
            double u = i / (double) (RING_FRAMES - 1);
            // The swell is full from frame 6 (u = 6/29) on. At frame 0 the swell is 0, so flame
            // and core start at the 0.05 floor.
            double swell = smooth(u / 0.20);
            // Flames ride the swell, flicker and grow over the life.
            double flame = swell * (0.75 + 0.35 * Math.abs(Math.sin(i * 1.3))) * (0.6 + 0.6 * u);
            double core = swell * (0.90 + 0.20 * Math.sin(i * 0.9));
            flame = Math.max(0.05, flame);
            core = Math.max(0.05, core);
            ring[i] = FILE_BIT | all.size();
            // The band turns by units(60 * u), reaching 341 at the last frame.
            all.add(fr(ringSkin, new int[][]{{0, 0, 0, 0},
                            {1, 0, units(60.0 * u), 0},
                            {2, sc(1.0), sc(flame), sc(1.0)},
                            {3, sc(core), sc(core), sc(core)}
                    }, RING_DELAY));
        }

        // Blast: the glare fades, the spokes spread out then flatten, and
        // the smoke head rises and falls.
        SkinList blastSkin = new SkinList(new int[]{0, 3, 3, 3},
                new int[][]{{}, {0}, {1}, {2}});
        int[] blast = new int[BLAST_FRAMES];
        for (int i = 0; i < BLAST_FRAMES; i++) {
            double u = i / (double) (BLAST_FRAMES - 1);
            // pop drops from 1.5 to its 0.03 floor once u reaches 0.35, and colX grows from 0.3 to
            // 1.4 by u = 0.4. colY holds 1.1 until u = 0.35, because smooth clamps negative input,
            // then falls to 0.05 at u = 1. head follows half a sine, 0.05 at both ends.
            double pop = 1.5 * Math.max(0.02, 1.0 - smooth(u / 0.35));
            double colX = 0.3 + 1.1 * smooth(u / 0.40);   // growing
            double colY = Math.max(0.05, 1.1 * (1.0 - smooth((u - 0.35) / 0.65))); // fired, then gone
            double head = Math.max(0.05, 1.3 * Math.sin(Math.min(1.0, u) * Math.PI));
            blast[i] = FILE_BIT | all.size();
            all.add(fr(blastSkin, new int[][]{{0, 0, 0, 0},
                            {1, sc(pop), sc(pop), sc(pop)},
                            {2, sc(colX), sc(colY), sc(colX)},
                            {3, sc(0.7 + 0.5 * u), sc(head), sc(0.7 + 0.5 * u)}
                    }, BLAST_DELAY));
        }

        // Frames must be registered before any animation refers to them. On false,
        // animationsRegistered stays unset, and a later call rebuilds and registers the whole
        // list.
        if (!FrameReader.registerSynthetic(FRAME_FILE,
                all.toArray(new FrameReader[0]))) {
            return false;
        }
        // The non-short-circuit & runs all five registrations even if one fails; the result is
        // true only if every one succeeded.
        return Animation.registerCustom(ANIM_FLASH, flash, InfernalOverlord.delays(flash.length, FLASH_DELAY), -1, 5)
                & Animation.registerCustom(ANIM_TRACER, tracer, InfernalOverlord.delays(tracer.length, TRACER_DELAY), -1, 5)
                & Animation.registerCustom(ANIM_FIREBALL, fireball, InfernalOverlord.delays(fireball.length, FIREBALL_DELAY), -1, 5)
                & Animation.registerCustom(ANIM_RING, ring, InfernalOverlord.delays(ring.length, RING_DELAY), -1, 5)
                & Animation.registerCustom(ANIM_BLAST, blast, InfernalOverlord.delays(blast.length, BLAST_DELAY), -1, 5);
    }

    // ------------------------------------------------------------- Spots --

    private static boolean registerSpotAnims() {
        // Each spot is a copy of entry 0, so this stage returns false, and is retried, until that
        // entry exists.
        if (SpotAnim.cache == null || SpotAnim.cache[0] == null) {
            return false;
        }
        // Grows the cache to 3132 entries so GFX_BLAST fits; the existing entries are kept.
        if (SpotAnim.cache.length <= GFX_BLAST) {
            SpotAnim.cache = Arrays.copyOf(SpotAnim.cache, GFX_BLAST + 1);
        }
        spot(GFX_SKY_FLASH, FLASH_MODEL, ANIM_FLASH, 60);
        spot(GFX_TRACER, TRACER_MODEL, ANIM_TRACER, 60);
        spot(GFX_FIREBALL, FIREBALL_MODEL, ANIM_FIREBALL, 60);
        spot(GFX_RING, RING_MODEL, ANIM_RING, 40);
        spot(GFX_BLAST, BLAST_MODEL, ANIM_BLAST, 40);
        return true;
    }

    private static void spot(int id, int model, int anim, int shadow) {
        // After copying entry 0, its recolours are removed and the model, animation, sizes,
        // rotation, shadow and lightness are set before cache() is called.
        SpotAnim spotAnim = SpotAnim.cache[0].copy(id);
        spotAnim.removeRecolors();
        spotAnim.setModelId(model);
        spotAnim.setAnimation(anim);
        spotAnim.setSizeXY(128);
        spotAnim.setSizeZ(128);
        spotAnim.rotation = 0;
        spotAnim.shadow = shadow;
        spotAnim.lightness = 0;
        spotAnim.cache();
    }
}
