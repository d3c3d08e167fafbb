/*
 * Builds five procedural effect meshes, synthesizes keyframe animations for them and registers
 * spot animations that pair each mesh with its animation. ensureRegistered drives three stages in
 * order: model factories, then the synthetic frames and animations once the animation tables
 * exist, then spot animations once animations have succeeded and SpotAnim.cache holds a template.
 * A stage that is not ready or fails is retried on the next call, tracked by the static flags.
 * Each mesh tags its parts with m.bone values, and the SkinList label arrays group those same
 * numbers, so the two sides must change together.
 */
package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.entity.definitions.InfernalOverlord.Mesh;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.ralranor.entity.definitions.InfernalOverlord.build;
import static com.ralranor.entity.definitions.InfernalOverlord.delays;
import static com.ralranor.entity.definitions.InfernalOverlord.p;

/**
 * Custom models, animations and spot animations for the Turkey Tyrant's
 * effects: the leaf tornado, the gather swirl, the warning ring, the bomb
 * and its splash.
 */
public final class TurkeyTyrantEffects {

	/** Spot animation ids used by the boss's effects. */
	public static final int GFX_TORNADO = 3120;
	public static final int GFX_GATHER  = 3121;
	public static final int GFX_WARNING = 3122;
	public static final int GFX_BOMB    = 3123;
	public static final int GFX_SPLASH  = 3124;

	/**
	 * Keys under which the mesh factories go into Model.customModels; spot() hands the same ids to
	 * each SpotAnim.
	 */
	private static final int TORNADO_MODEL = 199970;
	private static final int GATHER_MODEL  = 199971;
	private static final int WARNING_MODEL = 199972;
	private static final int BOMB_MODEL    = 199973;
	private static final int SPLASH_MODEL  = 199974;

	/**
	 * Passed to Animation.registerCustom and then to the spot animations. FRAME_FILE fills the
	 * high 16 bits of every synthetic frame id.
	 */
	private static final int ANIM_TORNADO = 30233;
	private static final int ANIM_GATHER  = 30234;
	private static final int ANIM_WARNING = 30235;
	private static final int ANIM_BOMB    = 30236;
	private static final int ANIM_SPLASH  = 30237;
	private static final int FRAME_FILE   = 4998;

	/**
	 * Each DELAY is used both for the frame itself and for the animation's delay table. For
	 * example, the tornado runs 70 frames at 3 each, 210 delay units in all.
	 */
	private static final int TORNADO_FRAMES = 70;
	private static final int TORNADO_DELAY  = 3;
	private static final int GATHER_FRAMES  = 30;
	private static final int GATHER_DELAY   = 3;
	private static final int WARNING_FRAMES = 30;
	private static final int WARNING_DELAY  = 3;
	private static final int BOMB_FRAMES    = 10;
	private static final int BOMB_DELAY     = 2;
	private static final int SPLASH_FRAMES  = 16;
	private static final int SPLASH_DELAY   = 2;

	// ---- tornado silhouette ----
	private static final int BANDS = 4;
	private static final double TORNADO_HEIGHT = 1500.0;

	private static int hsl(int h, int s, int l) {
		return InfernalOverlord.hsl(h, s, l);
	}

	/**
	 * Leaf palette picked at random by the tornado and gather. Specific entries are fixed
	 * elsewhere: index 6 for the tornado's floor debris and index 1 in the warning ring.
	 */
	private static final int[] LEAVES = {
		hsl(4, 7, 62), hsl(3, 7, 52), hsl(1, 7, 50), hsl(0, 7, 40),
		hsl(7, 7, 80), hsl(6, 7, 70), hsl(5, 4, 38)
	};
	private static final int WIND = hsl(8, 1, 106);
	private static final int WIND_DARK = hsl(8, 1, 84);
	private static final int BERRY = hsl(62, 7, 42);
	private static final int BERRY_LIGHT = hsl(63, 7, 58);
	private static final int SAUCE = hsl(0, 7, 36);
	private static final int SAUCE_DARK = hsl(62, 7, 24);
	private static final int STEM = hsl(16, 5, 40);
	private static final int FLASH = hsl(2, 6, 96);

	/**
	 * Stage flags read and written only inside the synchronized ensureRegistered.
	 */
	private static boolean modelsRegistered;
	private static boolean animationsRegistered;
	private static boolean spotAnimsRegistered;

	private TurkeyTyrantEffects() {
	}

	/**
	 * Can be called repeatedly. Model factories are registered unconditionally the first time, and
	 * the later stages wait for data loaded elsewhere.
	 */
	public static synchronized void ensureRegistered() {
		if (!modelsRegistered) {
			Model.customModels.put(TORNADO_MODEL, TurkeyTyrantEffects::createTornado);
			Model.customModels.put(GATHER_MODEL, TurkeyTyrantEffects::createGather);
			Model.customModels.put(WARNING_MODEL, TurkeyTyrantEffects::createWarning);
			Model.customModels.put(BOMB_MODEL, TurkeyTyrantEffects::createBomb);
			Model.customModels.put(SPLASH_MODEL, TurkeyTyrantEffects::createSplash);
			modelsRegistered = true;
		}
		// A false result leaves the flag unset, so the next call rebuilds every frame and calls
		// registerSynthetic again.
		if (!animationsRegistered && Animation.anims != null && FrameReader.animationlist != null) {
			animationsRegistered = registerAnimations();
		}
		// Spot animations point at the animation ids, so they are only created after those ids are
		// registered.
		if (animationsRegistered && !spotAnimsRegistered) {
			spotAnimsRegistered = registerSpotAnims();
		}
	}

	/**
	 * Angle a is in radians in the x–z plane, and the height goes in the middle (y) argument of p.
	 */
	private static double[] polar(double r, double a, double h) {
		return p(Math.cos(a) * r, h, Math.sin(a) * r);
	}

	/** A single leaf chunk (triangle) on a ring. */
	private static void leaf(Mesh m, double r, double a, double h, double len, int colour) {
		// Angular span is the leaf length over the radius, with the radius floored at 40 so tiny
		// rings don't yield huge angles. For example, len 100 at r 400 gives 0.25 rad, and at r 20
		// gives 2.5 rad. The last vector is the outward direction at the leaf's mid-angle.
		double da = len / Math.max(40.0, r);
		m.shard(polar(r, a, h),
			polar(r, a + da, h + len * 0.30), len * 0.55, 3.0, colour,
			new double[] { Math.cos(a + da / 2), 0, Math.sin(a + da / 2) });
	}

	private static double funnelRadius(double h) {
		// The funnel widens linearly, from 380 at the floor to 830 at the 1500 top.
		return 380.0 + h * 0.30;
	}

	static Model createTornado() {
		Mesh m = new Mesh();
		// The fixed seed makes every rebuild of the model identical.
		Random r = new Random(1120);
		// leaf chunks spiralling up the funnel, banded by height
		int leaves = 440;
		for (int i = 0; i < leaves; i++) {
			// Stratified sampling: leaf i lands in its own 1/440 slice of height with jitter, so
			// leaves are evenly spread, and u stays below 1.
			double u = (i + r.nextDouble()) / leaves;
			double h = 15 + u * (TORNADO_HEIGHT - 40);
			// Height band from u. For example, u 0.6 gives band 2. The min caps the band index at
			// BANDS − 1.
			m.bone = Math.min(BANDS - 1, (int) (u * BANDS));
			// Radius is jittered to between 85% and 115% of the funnel radius.
			double rad = funnelRadius(h) * (0.85 + 0.30 * r.nextDouble());
			leaf(m, rad, i * 2.399963 + r.nextDouble() * 0.4, h,
				70 + 50 * r.nextDouble(), LEAVES[r.nextInt(LEAVES.length)]);
		}
		// pale wind sheaths between
		m.alpha = 140;
		for (int i = 0; i < 64; i++) {
			double u = (i + 0.5) / 64;
			double h = 30 + u * (TORNADO_HEIGHT - 80);
			m.bone = Math.min(BANDS - 1, (int) (u * BANDS));
			double rad = funnelRadius(h) * 0.95;
			double a = i * 1.7;
			m.shard(polar(rad, a, h), polar(rad, a + 1.3, h + 110), 46, 2.0,
				i % 2 == 0 ? WIND : WIND_DARK,
				new double[] { Math.cos(a + 0.55), 0, Math.sin(a + 0.55) });
		}
		// Mesh alpha and bone persist into later parts, so both are reset. Bone 0 places the floor
		// debris in the lowest band's group, and it spins with that band.
		m.alpha = 0;
		m.bone = 0;
		// debris ring at the floor
		for (int i = 0; i < 24; i++) {
			double a = 2 * Math.PI * i / 24;
			m.shard(polar(300, a, 4), polar(520, a + 0.3, 70), 90, 4,
				LEAVES[6], new double[] { Math.cos(a), 0.4, Math.sin(a) });
		}
		return build(m);
	}

	static Model createGather() {
		// leaf debris spiralling around the centre
		Mesh m = new Mesh();
		Random r = new Random(1121);
		m.bone = 0;
		for (int i = 0; i < 140; i++) {
			// Radius grows from 360 to about 916 while the angle covers three turns, tracing an
			// outward spiral.
			double u = i / 140.0;
			double rad = 360 + 560 * u;
			double a = u * Math.PI * 6 + r.nextDouble() * 0.3;
			leaf(m, rad, a, 8 + 40 * r.nextDouble(), 60 + 30 * r.nextDouble(),
				LEAVES[r.nextInt(LEAVES.length)]);
		}
		return build(m);
	}

	static Model createWarning() {
		// flat ring of shards, berries around it and one in the middle
		Mesh m = new Mesh();
		m.bone = 0;
		// Flat band between radii 170 and 220, facing straight up.
		for (int i = 0; i < 24; i++) {
			double a = 2 * Math.PI * i / 24;
			m.shard(polar(170, a, 4), polar(220, a + 0.18, 4), 50, 2,
				i % 2 == 0 ? BERRY_LIGHT : LEAVES[1], new double[] { 0, 1, 0 });
		}
		// Berries alternate between radii 110 and 60, offset 0.2 rad from the ring shards.
		for (int i = 0; i < 12; i++) {
			double a = 2 * Math.PI * i / 12 + 0.2;
			m.octa(polar(i % 2 == 0 ? 110 : 60, a, 12), 13, 1.0, BERRY);
		}
		m.octa(p(0, 14, 0), 20, 0.6, BERRY_LIGHT);
		return build(m);
	}

	static Model createBomb() {
		// berry cluster with leaf streamers and a stem
		Mesh m = new Mesh();
		m.bone = 0;
		// The bomb is laid out in the x–y plane with z as depth, unlike polar's x–z plane. This
		// matches its animation, which rotates through the step's third component.
		m.octa(p(0, 0, 0), 22, 1.0, BERRY);
		for (int i = 0; i < 6; i++) {
			double a = 2 * Math.PI * i / 6;
			m.octa(p(Math.cos(a) * 20, Math.sin(a) * 20, 4), 14, 1.0,
				i % 2 == 0 ? BERRY_LIGHT : BERRY);
		}
		// Streamers and the stem use bone 1, which bombSkin only scales, so they pulse but don't
		// spin with the berries.
		m.bone = 1;
		for (int i = 0; i < 4; i++) {
			double a = 2 * Math.PI * i / 4 + 0.4;
			m.shard(p(Math.cos(a) * 8, Math.sin(a) * 8, -6),
				p(Math.cos(a) * 26, Math.sin(a) * 26, -56), 22, 2, LEAVES[i % 3],
				new double[] { -Math.sin(a), Math.cos(a), 0 });
		}
		m.shard(p(0, 6, 4), p(0, 22, 8), 6, 2, STEM, new double[] { 0, 0, 1 });
		return build(m);
	}

	static Model createSplash() {
		// central flash + sauce splash ring + flying berries and leaves
		Mesh m = new Mesh();
		// Bones 0, 1 and 2 map to splashSkin groups 1 to 3, so the flash, sauce ring and droplets
		// each scale independently.
		m.bone = 0;
		m.octa(p(0, 24, 0), 30, 0.8, FLASH);
		m.bone = 1;
		for (int i = 0; i < 18; i++) {
			double a = 2 * Math.PI * i / 18;
			double reach = 150 + 30 * (i % 3);
			m.shard(polar(14, a, 2), polar(reach, a + 0.1, 30 + 16 * (i % 2)), 32, 5,
				i % 3 == 0 ? SAUCE_DARK : SAUCE, new double[] { -Math.sin(a), 0, Math.cos(a) });
		}
		m.bone = 2;
		for (int i = 0; i < 10; i++) {
			double a = 2 * Math.PI * i / 10 + 0.3;
			// Even slots get berries and odd slots get leaves, at heights varying with i % 3.
			if (i % 2 == 0) {
				m.octa(polar(50, a, 70 + 20 * (i % 3)), 12, 1.0, BERRY_LIGHT);
			} else {
				leaf(m, 40, a, 80 + 30 * (i % 3), 30, LEAVES[i % LEAVES.length]);
			}
		}
		return build(m);
	}

	// ---- animations ----

	private static int units(double deg) {
		// Converts degrees to a 2048-step circle, wrapped to 0–2047. For example, 90 becomes 512,
		// 360 becomes 0 and −90 becomes 1536.
		return ((int) Math.round(deg * 2048 / 360)) & 0x7ff;
	}

	private static int sc(double s) {
		// Fixed-point scale with 128 as 1.0, floored at 1 so a part never collapses to zero. For
		// example, 0.35 becomes 45.
		return Math.max(1, (int) Math.round(128 * s));
	}

	private static FrameReader fr(SkinList sl, int[][] steps, int delay) {
		// Transposes rows of {group, x, y, z} into the parallel arrays createSynthetic takes.
		int[] lab = new int[steps.length];
		int[] x = new int[steps.length];
		int[] y = new int[steps.length];
		int[] z = new int[steps.length];
		for (int i = 0; i < steps.length; i++) {
			lab[i] = steps[i][0];
			x[i] = steps[i][1];
			y[i] = steps[i][2];
			z[i] = steps[i][3];
		}
		return FrameReader.createSynthetic(sl, lab, x, y, z, delay);
	}

	private static double smooth(double u) {
		// Clamped smoothstep. For example, 0.25 gives 0.15625 and 0.5 gives 0.5, and anything
		// outside 0–1 is pinned.
		u = Math.max(0, Math.min(1, u));
		return u * u * (3.0 - 2.0 * u);
	}

	private static boolean registerAnimations() {
		List<FrameReader> all = new ArrayList<>();

		// tornado: a spinning funnel that grows in, holds and fades out,
		// bands rotating at different speeds so the leaves shear
		int[][] tornadoLabels = new int[BANDS + 2][];
		// Group 0 is empty with op 0, groups 1 to 4 each hold one band with op 2 (fed units()
		// angles), and the last group holds all bands with op 3 (fed sc() factors).
		int[] tornadoOps = new int[BANDS + 2];
		tornadoLabels[0] = new int[0];
		tornadoOps[0] = 0;
		for (int k = 0; k < BANDS; k++) {
			tornadoLabels[k + 1] = new int[] { k };
			tornadoOps[k + 1] = 2;
		}
		tornadoLabels[BANDS + 1] = new int[] { 0, 1, 2, 3 };
		tornadoOps[BANDS + 1] = 3;
		SkinList tornadoSkin = new SkinList(tornadoOps, tornadoLabels);
		int[] tornado = new int[TORNADO_FRAMES];
		for (int i = 0; i < TORNADO_FRAMES; i++) {
			double u = i / (double) (TORNADO_FRAMES - 1);
			// Grows over the first 14% and fades over the last 14%. For example, frame 5 gives u ≈
			// 0.072 and grow ≈ 0.53.
			double grow = smooth(u / 0.14);
			double fade = 1.0 - smooth((u - 0.86) / 0.14);
			// Width never drops below 0.35 and wobbles ±0.10 while fully grown. The height floor
			// of 0.05 keeps the funnel from vanishing.
			double xz = 0.35 + 0.65 * grow * fade + 0.10 * Math.sin(u * 40) * grow * fade;
			double y = Math.max(0.05, grow * fade);
			int[][] steps = new int[BANDS + 2][];
			steps[0] = zeroStep();
			for (int k = 0; k < BANDS; k++) {
				// lower bands spin faster
				steps[k + 1] = new int[] { k + 1, 0, units(i * (26 - 4 * k)), 0 };
			}
			steps[BANDS + 1] = new int[] { BANDS + 1, sc(xz), sc(y), sc(xz) };
			// The high bits select FRAME_FILE and the low bits are the
			// frame's index in all, so this id only stays valid if frames are added to all in
			// exactly this order before registerSynthetic.
			tornado[i] = (FRAME_FILE << 16) | all.size();
			all.add(fr(tornadoSkin, steps, TORNADO_DELAY));
		}

		// gather: spins while narrowing and stretching upward
		SkinList gatherSkin = new SkinList(new int[] { 0, 2, 3 }, new int[][] { new int[0], { 0 }, { 0 } });
		int[] gather = new int[GATHER_FRAMES];
		for (int i = 0; i < GATHER_FRAMES; i++) {
			double u = i / (double) (GATHER_FRAMES - 1);
			// Width shrinks from 1.0 to 0.30 while height stretches to 5.0, with a 300° turn
			// overall.
			double xz = 1.0 - 0.70 * smooth(u);
			double y = 1.0 + 4.0 * smooth(u);
			gather[i] = (FRAME_FILE << 16) | all.size();
			all.add(fr(gatherSkin, new int[][] {
				zeroStep(),
				{ 1, 0, units(300 * u), 0 },
				{ 2, sc(xz), sc(y), sc(xz) }
			}, GATHER_DELAY));
		}

		// warning ring: grows in, then pulses while turning
		int[] warning = new int[WARNING_FRAMES];
		for (int i = 0; i < WARNING_FRAMES; i++) {
			double u = i / (double) (WARNING_FRAMES - 1);
			// Grows over the first 15%, then pulses between 0.80 and 1.04 for three cycles while
			// turning 90°. It reuses gatherSkin because the ring is entirely bone 0.
			double pulse = (0.92 + 0.12 * Math.sin(u * Math.PI * 6)) * smooth(u / 0.15);
			warning[i] = (FRAME_FILE << 16) | all.size();
			all.add(fr(gatherSkin, new int[][] {
				zeroStep(),
				{ 1, 0, units(90 * u), 0 },
				{ 2, sc(pulse), sc(1.0), sc(pulse) }
			}, WARNING_DELAY));
		}

		// bomb: spins with a pulsing scale
		SkinList bombSkin = new SkinList(new int[] { 0, 2, 3 }, new int[][] { new int[0], { 0 }, { 1 } });
		int[] bomb = new int[BOMB_FRAMES];
		for (int i = 0; i < BOMB_FRAMES; i++) {
			// Rotation advances 36° per frame and ends at 324°, so looping back to 0 is seamless.
			// The scale pulses 1.0 ± 0.2 twice per loop.
			double ph = 2 * Math.PI * i / BOMB_FRAMES;
			double fl = 1.0 + 0.20 * Math.sin(2 * ph);
			bomb[i] = (FRAME_FILE << 16) | all.size();
			all.add(fr(bombSkin, new int[][] {
				zeroStep(),
				{ 1, 0, 0, units(360.0 * i / BOMB_FRAMES) },
				{ 2, sc(fl), sc(fl), sc(fl) }
			}, BOMB_DELAY));
		}

		// splash: flash fades, ring spreads and flattens, droplets rise and fall
		SkinList splashSkin = new SkinList(new int[] { 0, 3, 3, 3 },
			new int[][] { new int[0], { 0 }, { 1 }, { 2 } });
		int[] splash = new int[SPLASH_FRAMES];
		for (int i = 0; i < SPLASH_FRAMES; i++) {
			double u = i / (double) (SPLASH_FRAMES - 1);
			// The flash drops from 1.4 to 0.028 by u 0.4. The ring spreads from 0.30 to 1.50 by u
			// 0.45 and flattens after u 0.4. The droplets arc up to 1.5 at mid-animation.
			double flash = 1.4 * Math.max(0.02, 1.0 - smooth(u / 0.40));
			double ringXZ = 0.30 + 1.20 * smooth(u / 0.45);
			double ringY = Math.max(0.05, 1.10 * (1.0 - smooth((u - 0.4) / 0.6)));
			double up = Math.max(0.05, 1.5 * Math.sin(Math.min(1.0, u) * Math.PI));
			splash[i] = (FRAME_FILE << 16) | all.size();
			all.add(fr(splashSkin, new int[][] {
				zeroStep(),
				{ 1, sc(flash), sc(flash), sc(flash) },
				{ 2, sc(ringXZ), sc(ringY), sc(ringXZ) },
				{ 3, sc(0.6 + 0.6 * u), sc(up), sc(0.6 + 0.6 * u) }
			}, SPLASH_DELAY));
		}

		// Frames must be registered before any animation references their ids, so a failure aborts
		// and leaves a retry to the next call.
		if (!FrameReader.registerSynthetic(FRAME_FILE, all.toArray(new FrameReader[0]))) {
			return false;
		}
		// every animation is attempted even if an earlier one fails
		return Animation.registerCustom(ANIM_TORNADO, tornado, delays(tornado.length, TORNADO_DELAY), -1, 5)
			& Animation.registerCustom(ANIM_GATHER, gather, delays(gather.length, GATHER_DELAY), -1, 5)
			& Animation.registerCustom(ANIM_WARNING, warning, delays(warning.length, WARNING_DELAY), -1, 5)
			& Animation.registerCustom(ANIM_BOMB, bomb, delays(bomb.length, BOMB_DELAY), -1, 5)
			& Animation.registerCustom(ANIM_SPLASH, splash, delays(splash.length, SPLASH_DELAY), -1, 5);
	}

	/**
	 * Identity step for group 0, the empty op-0 group every skin starts with.
	 */
	private static int[] zeroStep() {
		return new int[4];
	}

	private static boolean registerSpotAnims() {
		// cache[0] serves as the template copied for every effect.
		if (SpotAnim.cache == null || SpotAnim.cache[0] == null) {
			return false;
		}
		// Grows the array so index 3124 exists, with new slots null.
		if (SpotAnim.cache.length <= GFX_SPLASH) {
			SpotAnim.cache = Arrays.copyOf(SpotAnim.cache, GFX_SPLASH + 1);
		}
		spot(GFX_TORNADO, TORNADO_MODEL, ANIM_TORNADO, 30);
		spot(GFX_GATHER, GATHER_MODEL, ANIM_GATHER, 30);
		spot(GFX_WARNING, WARNING_MODEL, ANIM_WARNING, 60);
		spot(GFX_BOMB, BOMB_MODEL, ANIM_BOMB, 40);
		spot(GFX_SPLASH, SPLASH_MODEL, ANIM_SPLASH, 40);
		return true;
	}

	private static void spot(int id, int model, int anim, int shadow) {
		// Copies the template under the new id and overrides its recolors, model, animation,
		// sizes, rotation, shadow and lightness before caching it.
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
