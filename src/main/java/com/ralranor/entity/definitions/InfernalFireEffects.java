package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.model.Model;

import java.util.List;

/**
 * The Infernal Overlord's fire effects: the fireball and burst models, their
 * animation frames and the spot anims that use them.
 */
public final class InfernalFireEffects
{

	public static final int FIREBALL_MODEL = 199902;
	public static final int BURST_MODEL = 199903;
	public static final int ANIM_FIREBALL = 30110;
	public static final int ANIM_BURST = 30111;
	public static final int GFX_FIREBALL = 3060;
	public static final int GFX_IMPACT = 3061;
	public static final int GFX_TAIL_IMPACT = 3062;

	/**
	 * Frame counts and delays also set the delay tables passed in registerAnimations.
	 */
	private static final int FIREBALL_FRAMES = 12;
	private static final int FIREBALL_DELAY = 2;
	private static final int BURST_FRAMES = 18;
	private static final int BURST_DELAY = 2;

	/**
	 * Bone numbers are per model: the fireball uses 0..2 for core and tongues, the burst reuses
	 * 0..2 for flash, ring and plume.
	 */
	private static final int CORE = 0;
	private static final int TONGUE_A = 1;
	private static final int TONGUE_B = 2;
	private static final int FLASH = 0;
	private static final int RING = 1;
	private static final int PLUME = 2;

	/**
	 * The flash sphere is built at this height and frame label 4 moves it back down by the same
	 * amount, so its scale centres on the sphere.
	 */
	private static final double FLASH_H = 30.0;

	private static final int WHITE = InfernalOverlord.hsl(9, 4, 122);
	private static final int YELLOW = InfernalOverlord.hsl(8, 6, 104);
	private static final int GOLD = InfernalOverlord.hsl(7, 6, 92);
	private static final int ORANGE = InfernalOverlord.hsl(5, 7, 76);
	private static final int RED = InfernalOverlord.hsl(2, 7, 60);
	private static final int DEEP = InfernalOverlord.hsl(1, 7, 44);

	private static final double PHI = (1 + Math.sqrt(5)) / 2.0;
	/**
	 * The twelve corners of an icosahedron from the golden ratio; dir normalises them to unit
	 * length.
	 */
	private static final double[][] ICO =
		{
			{-1, PHI, 0}, {1, PHI, 0}, {-1, -PHI, 0}, {1, -PHI, 0},
			{0, -1, PHI}, {0, 1, PHI}, {0, -1, -PHI}, {0, 1, -PHI},
			{PHI, 0, -1}, {PHI, 0, 1}, {-PHI, 0, -1}, {-PHI, 0, 1}
		};
	private static final int[][] ICO_FACES =
		{
			{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
			{1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
			{3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
			{4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
		};

	private InfernalFireEffects()
	{
	}

	static final class Clips
	{
		int[] fireball;
		int[] burst;
	}

	/** Wires the two models' builders into the client's model registry. */
	static void registerModels()
	{
		Model.customModels.put(FIREBALL_MODEL, InfernalFireEffects::createFireball);
		Model.customModels.put(BURST_MODEL, InfernalFireEffects::createBurst);
	}

	// -----------------------------------------------------------------------
	// Mesh helpers: icosphere cores.
	// -----------------------------------------------------------------------

	private static double[] dir(double[] v)
	{
		// Inputs are never zero vectors here, so len is never zero.
		double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		return new double[] {v[0] / len, v[1] / len, v[2] / len};
	}

	private static void icosphere(InfernalOverlord.Mesh m, double cx, double ch, double cf,
								  double r, int colour)
	{
		double[][] pts = new double[ICO.length][];
		for (int i = 0; i < ICO.length; i++)
		{
			double[] d = dir(ICO[i]);
			pts[i] = InfernalOverlord.p(cx + d[0] * r, ch + d[1] * r, cf + d[2] * r);
		}
		m.solid(pts, ICO_FACES, colour);
	}

	// -----------------------------------------------------------------------
	// The two models.
	// -----------------------------------------------------------------------

	/**
	 * The fireball: a white core sphere, a yellow spark point and a tongue
	 * shard along each icosahedron vertex direction, split over two bones.
	 */
	static Model createFireball()
	{
		InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
		// Particle ids are stored plus one so that zero can mean no emitter.
		int trail = InfernalOverlord.pidTrail + 1;
		// The white core sphere.
		m.bone = CORE;
		icosphere(m, 0, 0, 0, 13, WHITE);
		// The spark point, emitting trail particles.
		m.particle = trail;
		m.octa(InfernalOverlord.p(0, 0, 0), 9, 1.4, YELLOW);
		// Resets to 0 so later geometry does not emit trail particles.
		m.particle = 0;

		// Tongue shards, alternating between the two tongue bones.
		int[] warm = {GOLD, ORANGE, RED, YELLOW, ORANGE, DEEP};
		for (int i = 0; i < ICO.length; i++)
		{
			double[] d = dir(ICO[i]);
			m.bone = i % 2 == 0 ? TONGUE_A : TONGUE_B;
			// Lengths cycle through 34, 43 and 52 as i * 7 % 3 takes 0, 1 and 2.
			double len = 34 + 9 * (i * 7 % 3);
			m.particle = i % 3 == 0 ? trail : 0; // some tongues sparkle
			m.shard(InfernalOverlord.p(d[0] * 5, d[1] * 5, d[2] * 5),
					InfernalOverlord.p(d[0] * len, d[1] * len, d[2] * len),
					15, 4, warm[i % warm.length], new double[] {d[1], d[2], d[0]});
		}
		m.particle = 0;
		return InfernalOverlord.build(m);
	}

	/**
	 * The burst: a white flash sphere, a ring of twelve outward shards and a
	 * plume of six tall shards, each on its own bone.
	 */
	static Model createBurst()
	{
		InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();

		// The flash: a white sphere raised to FLASH_H.
		m.bone = FLASH;
		icosphere(m, 0, FLASH_H, 0, 18, WHITE);
		int spark = InfernalOverlord.pidSpark + 1;
		int billow = InfernalOverlord.pidBurst + 1;

		// The tongue ring: shards from a short base ring reaching out and up,
		// every other one emitting billow particles instead of sparks.
		m.bone = RING;
		int[] ringColours = {GOLD, ORANGE, RED, ORANGE, YELLOW, DEEP};
		for (int i = 0; i < 12; i++)
		{
			double a = 2 * Math.PI * i / 12.0;
			double co = Math.cos(a), si = Math.sin(a);
			// Reach cycles 38, 46, 54; odd shards also rise 10 higher, so the ring is uneven.
			double reach = 38 + 8 * (i % 3);
			m.particle = i % 2 == 0 ? spark : billow;
			m.shard(InfernalOverlord.p(co * 10, 0, si * 10),
					InfernalOverlord.p(co * reach, 34 + 10 * (i % 2), si * reach),
					14, 4, ringColours[i % ringColours.length], new double[] {-si, 0, co});
		}

		// The plume: six tall shards emitting billow particles.
		m.bone = PLUME;
		for (int i = 0; i < 6; i++)
		{
			// The 0.3 offset turns the plume away from the ring's shard angles.
			double a = 2 * Math.PI * i / 6.0 + 0.3;
			double co = Math.cos(a), si = Math.sin(a);
			m.particle = billow;
			m.shard(InfernalOverlord.p(co * 6, 4, si * 6),
					InfernalOverlord.p(co * 14, 70 + 14 * (i % 2), si * 14),
					16, 5, i % 2 == 0 ? YELLOW : ORANGE, new double[] {-si, 0, co});
		}
		m.particle = 0;
		return InfernalOverlord.build(m);
	}

	// -----------------------------------------------------------------------
	// The frames.
	// -----------------------------------------------------------------------

	/** Degrees to the 2048-unit angle scale. */
	private static int units(double deg)
	{
		// 90 degrees gives 512; masking with 2047 wraps negatives, so -90 gives 1536.
		return ((int) Math.round(deg * 2048 / 360.0)) & 2047;
	}

	private static int sc(double s)
	{
		// 128 is unit scale, so 1.25 gives 160.
		return (int) Math.round(s * 128);
	}

	private static SkinList fireballSkin()
	{
		// Labels 0 to 5 match the frame entries: a label, then the tongue rotations, the tongue
		// scales and the core scale, each naming the bones it moves.
		return new SkinList(new int[] {0, 2, 2, 3, 3, 3},
			new int[][] {{}, {1}, {2}, {1}, {2}, {0}});
	}

	private static SkinList burstSkin()
	{
		// Label 4 translates the flash bone, and label 5 scales it, after the ring and plume
		// entries.
		return new SkinList(new int[] {0, 3, 2, 3, 0, 3},
			new int[][] {{}, {1}, {1}, {2}, {}, {0}});
	}

	/** Builds one frame from label and x, y, z transform entries. */
	private static FrameReader fr(SkinList skinList, int delay, int[][] steps)
	{
		int[] labels = new int[steps.length];
		int[] x = new int[steps.length];
		int[] y = new int[steps.length];
		int[] z = new int[steps.length];
		for (int i = 0; i < steps.length; i++)
		{
			labels[i] = steps[i][0];
			x[i] = steps[i][1];
			y[i] = steps[i][2];
			z[i] = steps[i][3];
		}
		return FrameReader.createSynthetic(skinList, labels, x, y, z, delay);
	}

	/** Sine-in, cosine-out envelope: 0 at u = 0, 1 at peak, 0 at u = 1. */
	private static double envelope(double u, double peak)
	{
		// Peak must lie strictly between 0 and 1, or one branch divides by zero.
		return u < peak
			? Math.sin(u / peak * Math.PI / 2)
			: Math.cos((u - peak) / (1 - peak) * Math.PI / 2);
	}

	/**
	 * Appends the fireball and burst frames to {@code all} and returns their
	 * packed frame ids ({@code file << 16 | index}). The fireball's two tongue
	 * bones counter-rotate and flicker in scale while the core pulses; the
	 * burst's flash, ring and plume swell and fade.
	 */
	static Clips appendFrames(List<FrameReader> all, int file)
	{
		Clips clips = new Clips();

		SkinList fireList = fireballSkin();
		clips.fireball = new int[FIREBALL_FRAMES];
		for (int i = 0; i < FIREBALL_FRAMES; i++)
		{
			double ph = 2 * Math.PI * i / FIREBALL_FRAMES;
			double a = 360.0 * i / FIREBALL_FRAMES;
			// Whole multiples of the phase make each curve repeat after twelve frames, so the loop
			// has no jump.
			double flA = 1 + 0.22 * Math.sin(2 * ph) + 0.08 * Math.sin(5 * ph);
			double flB = 1 + 0.22 * Math.sin(2 * ph + 2.1) + 0.08 * Math.sin(5 * ph + 1.3);
			double core = 1 + 0.10 * Math.sin(3 * ph);
			// Each id packs the file in the upper half and the frame's list index in the lower,
			// e.g. file 3 with index 7 gives 196615.
			clips.fireball[i] = (file << 16) | all.size();
			all.add(fr(fireList, FIREBALL_DELAY, new int[][] {
				{0, 0, 0, 0},
				// the tongue bones counter-rotate
				{1, 0, units(a), units(20 * Math.sin(ph))},
				{2, units(25 * Math.sin(ph + 1)), units(-a), 0},
				{3, sc(flA), sc(flA * 1.05), sc(flA)},
				{4, sc(flB), sc(flB), sc(flB * 1.05)},
				{5, sc(core), sc(core), sc(core)},
			}));
		}

		SkinList burstList = burstSkin();
		clips.burst = new int[BURST_FRAMES];
		for (int i = 0; i < BURST_FRAMES; i++)
		{
			// u runs from 0 on the first frame to exactly 1 on the last.
			double u = i / (double) (BURST_FRAMES - 1);
			// the flash swells quickly and fades
			double flash = 1.7 * envelope(Math.min(1, u / 0.45), 0.3);
			// the ring widens fast and keeps spreading while its height rises and falls
			double ringXZ = 0.30 + 1.3 * Math.min(1, u / 0.4) + 0.25 * u;
			double ringY = 1.25 * envelope(u, 0.3) * (1 + 0.12 * Math.sin(u * 20));
			// the plume surges tall and draws in
			double plumeY = 1.5 * envelope(u, 0.35) * (1 + 0.15 * Math.sin(u * 23 + 1));
			double plumeXZ = 1.0 - 0.4 * u;
			clips.burst[i] = (file << 16) | all.size();
			all.add(fr(burstList, BURST_DELAY, new int[][] {
				{0, 0, 0, 0},
				{1, sc(ringXZ), sc(ringY), sc(ringXZ)},
				{2, 0, units(40 * u), 0}, // the ring churns
				{3, sc(plumeXZ), sc(plumeY), sc(plumeXZ)},
				{4, 0, (int) Math.round(-FLASH_H), 0},
				{5, sc(flash), sc(flash), sc(flash)},
			}));
		}
		return clips;
	}

	static boolean registerAnimations(Clips c)
	{
		boolean a = Animation.registerCustom(ANIM_FIREBALL, c.fireball,
			InfernalOverlord.delays(c.fireball.length, FIREBALL_DELAY), -1, 5);
		boolean b = Animation.registerCustom(ANIM_BURST, c.burst,
			InfernalOverlord.delays(c.burst.length, BURST_DELAY), -1, 5);
		// Non-short-circuit AND, so the burst is registered even if the fireball fails.
		return a & b;
	}

	// -----------------------------------------------------------------------
	// The spot anims: the fireball, its impact and a wider, flatter tail
	// impact, all copies of spot anim 0 with new ids.
	// -----------------------------------------------------------------------

	/** Copies spot anim 0 onto three new slots: the fireball and two bursts. */
	static void registerSpotAnims()
	{
		// Needs slot 0 as the template and room up to the highest new id, else nothing is
		// registered.
		if (SpotAnim.cache == null || SpotAnim.cache.length <= GFX_TAIL_IMPACT
				|| SpotAnim.cache[0] == null)
		{
			return;
		}
		spot(GFX_FIREBALL, FIREBALL_MODEL, ANIM_FIREBALL, 190, 190);
		spot(GFX_IMPACT, BURST_MODEL, ANIM_BURST, 190, 190);
		spot(GFX_TAIL_IMPACT, BURST_MODEL, ANIM_BURST, 260, 120);
		spotAnimsRegistered = true;
	}
	static boolean spotAnimsRegistered;

	private static void spot(int id, int model, int anim, int sizeXY, int sizeZ)
	{
		SpotAnim g = SpotAnim.cache[0].copy(id);
		// Recolours from spot anim 0 are dropped so the model's own colours show.
		g.removeRecolors();
		g.setModelId(model);
		g.setAnimation(anim);
		g.setSizeXY(sizeXY);
		g.setSizeZ(sizeZ);
		g.rotation = 0;
		g.shadow = 60;
		g.lightness = 0;
		g.cache();
	}
}
