package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.model.Model;
import com.ralranor.graphics.particle.ParticleAttachment;
import com.ralranor.graphics.particle.ParticleDefinition;
import com.ralranor.graphics.particle.ParticleVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Infernal Wyrm's two fire effects — its breath lance ({@link #GFX_LANCE}) and its
 * burst ({@link #GFX_BURST}) — built on the {@link InfernalOverlord} mesh helpers.
 *
 * <p>Both animations share one synthetic frame file ({@value #FRAME_FILE}). Each frame is
 * an in-memory {@link FrameReader} whose transform rows are given as
 * {@code {transform, x, y, z}}: scales in fixed-point (1.0 = 128), rotations in
 * 0..2047 units.</p>
 */
public final class InfernalWyrmFire {

    /** The breath lance. */
    public static final int GFX_LANCE = 3110;
    /** The detonation burst. */
    public static final int GFX_BURST = 3111;

    private static final int LANCE_MODEL = 199962;
    private static final int BURST_MODEL = 199963;

    private static final int ANIM_LANCE = 30220;
    private static final int ANIM_BURST = 30221;

    /** Synthetic frame-file id: 10 lance + 16 burst frames. */
    private static final int FRAME_FILE = 4996;
    private static final int LANCE_FRAMES = 10;
    private static final int BURST_FRAMES = 16;
    private static final int DELAY = 2;

    private static final int HEAD = 0;
    private static final int TONGUE_A = 1;
    private static final int TONGUE_B = 2;
    private static final int FLASH = 0;
    /** The outward-spreading shard ring. */
    private static final int RING = 1;
    /** The rising plume. */
    private static final int PLUME = 2;

    /** Height of the burst's flash above the model origin. */
    private static final double FLASH_H = 28.0;

    private static final int WHITE = InfernalOverlord.hsl(4, 4, 122);
    private static final int GOLD = InfernalOverlord.hsl(6, 6, 96);
    private static final int ORANGE = InfernalOverlord.hsl(3, 7, 74);
    private static final int RED = InfernalOverlord.hsl(1, 7, 58);
    private static final int CRIMSON = InfernalOverlord.hsl(0, 7, 44);
    private static final int DARK = InfernalOverlord.hsl(0, 6, 26);

    /**
     * Idempotent. Registers everything registrable and silently skips whatever the
     * cache doesn't hold yet.
     */
    public static synchronized void ensureRegistered() {
        // Particles come first so that the model suppliers, which read the pid fields when they
        // run, see real ids.
        registerParticles();
        if (!modelsRegistered) {
            Model.customModels.put(LANCE_MODEL, InfernalWyrmFire::createLance);
            Model.customModels.put(BURST_MODEL, InfernalWyrmFire::createBurst);
            modelsRegistered = true;
        }
        // Animations are retried on each call until the animation and frame caches exist and
        // registration succeeds.
        if (!animationsRegistered && Animation.anims != null && FrameReader.animationlist != null) {
            animationsRegistered = registerAnimations();
        }
        // Spot anims are retried on each call until the spot-anim cache exists.
        if (animationsRegistered && !spotAnimsRegistered) {
            registerSpotAnims();
        }
    }
    private static boolean modelsRegistered;
    private static boolean animationsRegistered;
    private static boolean spotAnimsRegistered;

    // ---------------------------------------------------------------------
    // Particle emitters (appended to the particle cache)
    // ---------------------------------------------------------------------

    private static int pidTrail = -1;
    private static int pidSpark = -1;
    private static int pidBillow = -1;
    private static int pidEmber = -1;

    /**
     * A soft-glowing fire emitter with a constant vertical velocity, no gravity and the
     * given colour steps.
     */
    private static ParticleDefinition fireDef(int life, float size, float endSize, float alpha,
            int vy, int... colors) {
        ParticleDefinition def = new ParticleDefinition();
        def.setStartVelocity(new ParticleVector(0, vy, 0));
        def.setEndVelocity(new ParticleVector(0, vy, 0));
        def.setGravity(new ParticleVector(0, 0, 0));
        def.setLifeSpan(life);
        def.setStartColor(colors[0]);
        def.setSpawnRate(1);
        def.setStartSize(size);
        def.setEndSize(endSize);
        def.setStartAlpha(alpha);
        def.initializeSteps();
        def.setColors(colors);
        def.setSoftGlow(true);
        return def;
    }

    private static void registerParticles() {
        if (pidTrail >= 0) {
            return;
        }
        ParticleDefinition[] old = ParticleDefinition.cache;
        ParticleDefinition[] grown = Arrays.copyOf(old, old.length + 4);
        // The four new emitters take ids just past the old cache end, in this fixed order. The
        // early return above relies on pidTrail staying -1 until this point.
        pidTrail = old.length;
        pidSpark = old.length + 1;
        pidBillow = old.length + 2;
        pidEmber = old.length + 3;

        grown[pidTrail] = fireDef(18, 3.2f, 0.5f, 0.55f, -1,
                0xFFE0D0, 0xFF6A40, 0xE81C18, 0x900810, 0x2A0206);
        grown[pidSpark] = fireDef(18, 0.9f, 0.2f, 0.8f, -4,
                0xFFFFE0, 0xFFA040, 0xFF3018, 0x400406);
        grown[pidBillow] = fireDef(16, 3.0f, 1.0f, 0.45f, -2,
                0xFFD0B0, 0xFF5028, 0xD01410, 0x700408, 0x200204);
        grown[pidEmber] = fireDef(26, 1.6f, 0.4f, 0.9f, -2,
                0x4A3A5C, 0x2C2238, 0x1A1422, 0x100C16, 0x08060C);
        // Embers are drawn opaque.
        grown[pidEmber].setSoftGlow(false);
        // The grown array is published only after every slot is filled, so readers of the cache
        // never see null entries at the new ids.
        ParticleDefinition.cache = grown;

        // Embers rise from each of the flight model's tail emitters.
        int[] tail = InfernalWyrmFlight.TAIL_EMITTERS;
        int[][] attach = new int[tail.length][];
        for (int i = 0; i < tail.length; i++) {
            attach[i] = new int[]{tail[i], pidEmber};
        }
        // This attaches the ember emitter to every tail emitter index of the wyrm's model.
        ParticleAttachment.attach(InfernalWyrmFlight.MODEL, attach);
    }

    // ---------------------------------------------------------------------
    // Geometry
    // ---------------------------------------------------------------------

    /** The breath: a bright core and a fan of eight flame shards trailing behind it. */
    static Model createLance() {
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
        // Particle ids on the mesh are offset by one; 0 means no emitter.
        final int trail = pidTrail + 1;
        m.bone = HEAD;
        m.octa(InfernalOverlord.p(0, 0, 0), 11.0, 1.2, WHITE);
        m.particle = trail;          // the core trails fire
        m.octa(InfernalOverlord.p(0, 0, -10), 9.0, 1.1, GOLD);
        // Shards added after this line carry no emitter unless one is set explicitly.
        m.particle = 0;
        final int[] colours = {ORANGE, RED, CRIMSON, RED, ORANGE, DARK, CRIMSON, RED};
        for (int i = 0; i < 8; i++) {
            // The last argument of shard is the unit tangent (-sin a, cos a) at the spoke's angle
            // on the circle.
            double a = 2.0 * Math.PI * i / 8.0;
            double cx = Math.cos(a);
            double cy = Math.sin(a);
            // Even spokes go on TONGUE_A and odd spokes on TONGUE_B, which the lance animation
            // spins in opposite directions.
            m.bone = (i % 2 == 0) ? TONGUE_A : TONGUE_B;
            // The shard depths cycle 46, 60, 74 with i % 3.
            double depth = 46 + (i % 3) * 14;
            // Spokes 0, 3 and 6 carry the trail emitter.
            m.particle = (i % 3 == 0) ? trail : 0;   // some spokes burn, not all
            m.shard(
                    InfernalOverlord.p(cx * 4.0, cy * 4.0, -4.0),
                    InfernalOverlord.p(cx * 16.0, cy * 16.0, -depth),
                    14.0, 4.0, colours[i], new double[]{-cy, cx, 0.0});
        }
        // The particle field is reset so later mesh additions do not inherit an emitter.
        m.particle = 0;
        return InfernalOverlord.build(m);
    }

    /** The burst: a raised flash, a ring of twelve upward shards and six rising plume shards. */
    static Model createBurst() {
        InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
        m.bone = FLASH;
        m.octa(InfernalOverlord.p(0, FLASH_H, 0), 16.0, 1.0, WHITE);

        // These carry the same one-based offset as the lance; ensureRegistered runs
        // registerParticles before the models are built.
        final int spark = pidSpark + 1;
        final int billow = pidBillow + 1;
        // Ring shards alternate spark and billow emitters.
        m.bone = RING;
        final int ringColors[] = {GOLD, RED, CRIMSON, ORANGE, RED, DARK};
        for (int i = 0; i < 12; i++) {
            double a = 2.0 * Math.PI * i / 12.0;
            double cx = Math.cos(a);
            double cy = Math.sin(a);
            // The ring reaches cycle 36, 44, 52.
            double reach = 36 + (i % 3) * 8;
            m.particle = (i % 2 == 0) ? spark : billow;
            m.shard(
                    InfernalOverlord.p(cx * 10.0, 0.0, cy * 10.0),
                    // ends at mixed heights and reaches, so the ring looks ragged
                    InfernalOverlord.p(cx * reach, 32 + (i % 2) * 10, cy * reach),
                    14.0, 4.0, ringColors[i % ringColors.length],
                    new double[]{-cy, 0.0, cx});
        }
        // Billowing plume shards at alternating heights.
        m.bone = PLUME;
        for (int i = 0; i < 6; i++) {
            // The 0.3 radian offset turns the plume shards away from the ring spokes.
            double a = 2.0 * Math.PI * i / 6.0 + 0.3;
            double cx = Math.cos(a);
            double cy = Math.sin(a);
            m.particle = billow;
            m.shard(
                    InfernalOverlord.p(cx * 6.0, 4.0, cy * 6.0),
                    InfernalOverlord.p(cx * 14.0, 66 + (i % 2) * 14, cy * 14.0),
                    16.0, 5.0, (i % 2 == 0) ? GOLD : CRIMSON,
                    new double[]{-cy, 0.0, cx});
        }
        m.particle = 0;
        return InfernalOverlord.build(m);
    }

    // ---------------------------------------------------------------------
    // Animations — synthetic frame files (the InfernalOverlord technique)
    // ---------------------------------------------------------------------

    private static int units(double degrees) {
        // Converts degrees to 0..2047 units and wraps negatives with the mask, so units(-90) gives
        // -512 & 2047 = 1536 and units(360) gives 0.
        return ((int) Math.round(degrees * 2048.0 / 360.0)) & 2047;
    }

    private static int fixed(double scale) {
        // Fixed-point scale with 128 as 1.0, so fixed(1.25) is 160 and fixed(0.5) is 64; this is
        // not masked, so large scales stay large.
        return (int) Math.round(scale * 128.0);
    }

    private static FrameReader synthetic(SkinList skins, int[][] steps) {
        int[] labels = new int[steps.length];
        int[] tx = new int[steps.length];
        int[] ty = new int[steps.length];
        int[] tz = new int[steps.length];
        for (int i = 0; i < steps.length; i++) {
            labels[i] = steps[i][0];
            tx[i] = steps[i][1];
            ty[i] = steps[i][2];
            tz[i] = steps[i][3];
        }
        return FrameReader.createSynthetic(skins, labels, tx, ty, tz, DELAY);
    }

    /** Rises from 0 at {@code u = 0} to 1 at {@code peak}, then falls back to 0 at {@code u = 1}. */
    private static double envelope(double u, double peak) {
        // Both halves reach 1 at u = peak and the result is continuous there. A peak of 0 or 1
        // would divide by zero on one side.
        return u < peak
                ? Math.sin(u / peak * Math.PI / 2.0)
                : Math.cos((u - peak) / (1.0 - peak) * Math.PI / 2.0);
    }

    private static boolean registerAnimations() {
        List<FrameReader> frames = new ArrayList<>();

        // --- breath: the two spoke rings spin in opposite directions while the
        // flame layers and the head pulse ------------------------------------------
        SkinList lanceSkins = new SkinList(
                new int[]{0, 2, 2, 3, 3, 3},
                new int[][]{{}, {1}, {2}, {1}, {2}, {0}});
        final int[] lance = new int[LANCE_FRAMES];
        for (int i = 0; i < LANCE_FRAMES; i++) {
            double phase = 2.0 * Math.PI * i / LANCE_FRAMES;
            double a = 360.0 * i / LANCE_FRAMES;
            double flameA = 1.0 + 0.25 * Math.sin(2.0 * phase);
            double flameB = 1.0 + 0.25 * Math.sin(2.0 * phase + 2.1);
            double head = 1.0 + 0.12 * Math.sin(3.0 * phase);
            // The frame id packs the frame file in the high 16 bits and the frame's index in the
            // shared list in the low 16 bits, so the indices must
            // match the order frames are added.
            lance[i] = (FRAME_FILE << 16) | frames.size();
            frames.add(synthetic(lanceSkins, new int[][]{
                    new int[]{0, 0, 0, 0},
                    new int[]{1, 0, 0, units(a)},
                    new int[]{2, 0, 0, units(-a)},
                    new int[]{3, fixed(flameA), fixed(flameA), fixed(flameA * 1.1)},
                    new int[]{4, fixed(flameB), fixed(flameB), fixed(flameB * 1.1)},
                    new int[]{5, fixed(head), fixed(head), fixed(head)}
            }));
        }

        // --- burst: the flash swells and fades, the ring spreads and turns, the
        // plume rises and settles ---------------------------------------------------
        SkinList burstSkins = new SkinList(
                new int[]{0, 3, 2, 3, 0, 3},
                new int[][]{{}, {1}, {1}, {2}, {}, {0}});
        final int[] burst = new int[BURST_FRAMES];
        for (int i = 0; i < BURST_FRAMES; i++) {
            // This divides by BURST_FRAMES - 1 so that u runs from 0 at the first frame to exactly 1
            // at the last.
            double u = i / (double) (BURST_FRAMES - 1);
            // The flash envelope finishes by u = 0.45 and then stays at 0, since min clamps its
            // input at 1. Its peak of 1.6 comes at u = 0.135.
            double flash = 1.6 * envelope(Math.min(1.0, u / 0.45), 0.3);
            // The ring spreads quickly to 1.6 by u = 0.4, then creeps out to 1.85 at u = 1.
            double ringXZ = 0.3 + 1.3 * Math.min(1.0, u / 0.4) + 0.25 * u;
            double ringY = 1.2 * envelope(u, 0.3) * (1.0 + 0.12 * Math.sin(u * 20.0));
            double plumeY = 1.45 * envelope(u, 0.35) * (1.0 + 0.15 * Math.sin(u * 23.0 + 1.0));
            double plumeXZ = 1.0 - 0.4 * u;
            // The burst frames continue the same index sequence after the ten lance frames, so
            // they take indices 10..25 in the one frame file.
            burst[i] = (FRAME_FILE << 16) | frames.size();
            frames.add(synthetic(burstSkins, new int[][]{
                    new int[]{0, 0, 0, 0},
                    new int[]{1, fixed(ringXZ), fixed(ringY), fixed(ringXZ)},
                    new int[]{2, 0, units(40.0 * u), 0},
                    new int[]{3, fixed(plumeXZ), fixed(plumeY), fixed(plumeXZ)},
                    new int[]{4, 0, (int) Math.round(-FLASH_H), 0},
                    new int[]{5, fixed(flash), fixed(flash), fixed(flash)}
            }));
        }

        // If the frame file cannot be registered, nothing else is registered, and a later call
        // tries again.
        if (!FrameReader.registerSynthetic(FRAME_FILE, frames.toArray(new FrameReader[0]))) {
            return false;
        }
        // Both animations are always attempted; the spot anims are added only when both succeed.
        boolean ok = Animation.registerCustom(ANIM_LANCE,
                lance, InfernalOverlord.delays(lance.length, DELAY),
                -1, 5);
        ok &= Animation.registerCustom(ANIM_BURST,
                burst, InfernalOverlord.delays(burst.length, DELAY),
                -1, 5);
        if (ok) {
            registerSpotAnims();
        }
        return ok;
    }

    private static void registerSpotAnims() {
        // Slot 0 is the template that every spot anim here is copied from, so without it
        // registration is skipped.
        if (SpotAnim.cache == null
                || SpotAnim.cache[0] == null) {
            return;
        }
        // The cache is grown so it can index GFX_BURST, the larger of the two ids.
        if (SpotAnim.cache.length <= GFX_BURST) {
            SpotAnim.cache =
                    Arrays.copyOf(SpotAnim.cache, GFX_BURST + 1);
        }
        spot(GFX_LANCE, LANCE_MODEL, ANIM_LANCE, 150, 150);
        spot(GFX_BURST, BURST_MODEL, ANIM_BURST, 170, 170);
        spotAnimsRegistered = true;
    }

    private static void spot(int id, int model, int anim, int sizeXY, int sizeZ) {
        SpotAnim s =
                SpotAnim.cache[0].copy(id);
        // The template's recolors are dropped so the model's own hsl colours show.
        s.removeRecolors();
        s.setModelId(model);
        s.setAnimation(anim);
        s.setSizeXY(sizeXY);
        s.setSizeZ(sizeZ);
        s.rotation = 0;
        s.shadow = 60;
        s.lightness = 0;
        s.cache();
    }
}
