package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.model.Model;
import com.ralranor.graphics.particle.ParticleDefinition;
import com.ralranor.graphics.particle.ParticleVector;

import java.util.Arrays;
import java.util.List;

/**
 * Kharos boss ability effects. Ten generated meshes, each with a synthetic frame
 * animation and its own spot-anim graphic; some parts carry glow particle emitters.
 */
public final class KharosEffects {

	private static final int FIRST_GFX = 3070;
	private static final int GFX_COUNT = 10;
	private static final int FIRST_ANIM = 30130;
	private static final int FIRST_MODEL = 199910;

	private static final int WHITE  = InfernalOverlord.hsl(32, 2, 122);
	private static final int LIGHT  = InfernalOverlord.hsl(32, 5, 104);
	private static final int CYAN   = InfernalOverlord.hsl(32, 7, 82);
	private static final int DEEP   = InfernalOverlord.hsl(34, 7, 58);
	private static final int BLUE   = InfernalOverlord.hsl(37, 7, 40);
	private static final int ROCK   = InfernalOverlord.hsl(8, 1, 60);
	private static final int ROCKDK = InfernalOverlord.hsl(8, 1, 40);

	/** Dedicated particle definitions — assigned ids on first registration. */
	private static int pidSpark = -1, pidTrail = -1, pidMote = -1;

	/** Ability graphics: slash, ice shard, frost impact, teleport ring, telegraph, inferno, summon, barrier, rubble, starfall. */
	public static final int GFX_SLASH = 3070, GFX_SHARD = 3071, GFX_SHARD_HIT = 3072,
			GFX_RING = 3073, GFX_WARNING = 3074, GFX_ERUPTION = 3075, GFX_SUMMON = 3076,
			GFX_GUARD = 3077, GFX_ROCKS = 3078, GFX_PILLAR = 3079;

	private KharosEffects() {
	}

	/**
	 * One effect: a node mesh animated by frame steps. steps receives the frame
	 * index {@code i} plus a normalised progress {@code u} for convenience.
	 */
	private abstract static class Fx {
		final int frames; final int delay;
		final int sizeXY; final int sizeZ;

		Fx(int frames, int delay, int sizeXY, int sizeZ) {
			this.frames = frames;
			this.delay = delay;
			this.sizeXY = sizeXY;
			this.sizeZ = sizeZ;
		}

		abstract void mesh(InfernalOverlord.Mesh m);

		abstract SkinList skin();

		abstract int[][] steps(int i, double u);
	}

	private static double[] p(double x, double h, double f) {
		return InfernalOverlord.p(x, h, f);
	}

	private static int units(double deg) {
		// This converts degrees to the 2048-unit circle and wraps with & 2047, which also maps
		// negative angles. For example, -50° becomes round(-284.4) = -284, and -284 & 2047 = 1764.
		return ((int)Math.round(deg * 2048d / 360d)) & 2047;
	}

	private static int sc(double s) {
		// 128 is unit scale: 1.0 gives 128 and 0.5 gives 64. Negative scales clamp to 0 rather
		// than mirroring.
		return (int)Math.max(0, Math.round(128d * s));
	}

	/** Smooth-out alpha step (0 = opaque); f is the normalised fade-out 0-1. */
	private static int fade(int a0, double f) {
		// f is clamped to 0..1. The remaining opacity (255 - a0) is divided by 8. For example, a0
		// = 40 with f = 1 gives round(215 / 8) = 27, and f ≤ 0 gives 0, which leaves alpha
		// unchanged.
		return (int)Math.round((255 - a0) * Math.max(0, Math.min(1, f)) / 8d);
	}

	/** Smooth 0-1 envelope with the swell at u=peak. */
	private static double env(double u, double peak) {
		// Inputs past 1 clamp to 1, where cos gives 0. This is why callers can stretch u (u * 1.6)
		// so the envelope finishes early and then stays at zero.
		u = Math.max(0, Math.min(1, u));
		// The result is 0 at u = 0, rises to 1 at the peak, and falls back to 0 at u = 1. peak
		// must lie strictly between 0 and 1, or one branch divides by zero.
		return u < peak
				? Math.sin(u / peak * Math.PI / 2)
				: Math.cos((u - peak) / (1 - peak) * Math.PI / 2);
	}

	private static double clamp01(double v) {
		return Math.max(0, Math.min(1, v));
	}

	/** Closed ring lying flat at height h. */
	private static void groundRing(InfernalOverlord.Mesh m, double r, double h, double thick, int colour) {
		// A closed 16-point loop, sampled every 22.5°.
		int n = 16;
		double[][] pts = new double[n][];
		double[] rad = new double[n];
		int[] col = new int[n];
		for (int i = 0; i < n; i++) {
			double a = Math.PI * 2 * i / n;
			pts[i] = p(Math.cos(a) * r, h, Math.sin(a) * r);
			rad[i] = thick;
			col[i] = colour;
		}
		m.smoothTube(pts, rad, col, 4, 2, true);
	}

	private static void beam(InfernalOverlord.Mesh m, double r0, double r1, double h0, double h1, int colour) {
		// A vertical tube on the axis. The midpoint radius averages r0 and r1, so the taper is
		// linear.
		m.smoothTube(new double[][] {p(0, h0, 0), p(0, (h0 + h1) / 2, 0), p(0, h1, 0)},
				new double[] {r0, (r0 + r1) / 2, r1}, new int[] {colour, colour}, 10, 1, false);
	}

	/* Icosahedron vertices and faces, the base solid for rocks and spheres. */

	private static final double PHI = (1 + Math.sqrt(5)) / 2;
	private static final double[][] ICO = {
			{-1, PHI, 0}, {1, PHI, 0}, {-1, -PHI, 0}, {1, -PHI, 0},
			{0, -1, PHI}, {0, 1, PHI}, {0, -1, -PHI}, {0, 1, -PHI},
			{PHI, 0, -1}, {PHI, 0, 1}, {-PHI, 0, -1}, {-PHI, 0, 1}};
	private static final int[][] ICO_FACES = {
			{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
			{1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
			{3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
			{4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};

	/** The ten effects, in graphic id order. */
	private static final Fx[] FX = new Fx[GFX_COUNT];
	static {
		FX[0] = new Fx(14, 2, 128, 128) { /* slash: wide decelerating ice arc ahead of the blade */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.alpha = 40;
				m.alphaGroup = 1;
				int n = 11;
				for (int i = 0; i < n; i++) {
					double a = Math.toRadians(-75 + 150.0 * i / (n - 1));
					double r = 78;
					double x = Math.sin(a) * r, f = Math.cos(a) * r - 20;
					// The arc descends 0.55 height per unit of x. The afterimage loop below
					// repeats this slope for both shard ends so the two layers stay aligned.
					double h = 70 - x * 0.55; // follows the impact's downward slope
					double w = 1 - Math.abs(i - (n - 1) / 2.0) / ((n - 1) / 2.0);
					double tx = Math.cos(a), tf = -Math.sin(a); // tangent along the arc
					// Particle ids are stored one above the definition index, so 0 can mean no
					// emitter. registerParticles must have run first, or pidSpark + 1 is 0 and no
					// emitter is attached.
					m.particle = i % 3 == 1 ? pidSpark + 1 : 0; // every third shard gets a rime tip
					m.shard(p(x - tx * 14, h + tx * 7.7, f - tf * 14),
							p(x + tx * 16, h - tx * 8.8, f + tf * 16),
							10 + 16 * w, 2, i % 2 == 0 ? LIGHT : CYAN, new double[] {0, 1, 0});
				}
				m.alpha = 110; // afterimage: fainter and wider
				m.particle = 0;
				for (int i = 0; i < n - 1; i++) {
					double a = Math.toRadians(-70 + 140.0 * i / (n - 2));
					double r = 92;
					double x = Math.sin(a) * r, f = Math.cos(a) * r - 20;
					m.shard(p(x, 70 - x * 0.55, f),
							p(x + Math.cos(a) * 18, 70 - (x + Math.cos(a) * 18) * 0.55, f - Math.sin(a) * 18),
							14, 2, DEEP, new double[] {0, 1, 0});
				}
				// Alpha and alphaGroup are reset so that geometry added afterwards starts opaque
				// and ungrouped.
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			/** 0 offset, 1 arc sweeps left to right, 2 arc swells then thins, 3 alpha fades */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 2, 3, 5}, new int[][] {{}, {0}, {0},
						{1}});
			}

			@Override
			int[][] steps(int i, double u) {
				double grow = 0.55 + 0.6 * clamp01(u / 0.35);
				// Transform 0 offsets the mesh by -70 on the vertical axis, the opposite of the
				// arc's base height of 70.
				return new int[][] {
						{0, 0, -70, 0},
						{1, 0, units(-50 + 100 * clamp01(u / 0.45)), 0},
						new int[] {2, sc(grow), sc(grow * (1 - 0.5 * u)), sc(grow)},
						new int[] {3, fade(40, (u - 0.35) / 0.65), 0, 0}};
			}
		};
		FX[1] = new Fx(10, 2, 128, 128) { /* shard: glowing lance with a ring of trailing shards */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0;
				m.particle = pidTrail + 1;
				m.shard(p(0, 0, -34), p(0, 0, 34), 16, 14, LIGHT, new double[] {1, 0, 0});
				m.particle = 0;
				sphere(m, 0, 0, 0, 9, WHITE); // the core flash at the lance centre
				m.bone = 1;
				m.alpha = 60;
				for (int k = 0; k < 4; k++) { // a radiating ring of trailing shards
					double a = Math.PI / 2 * k;
					double x = Math.cos(a) * 18, h = Math.sin(a) * 18;
					m.particle = k % 2 == 0 ? pidSpark + 1 : 0;
					m.shard(p(x, h, -12), p(x * 1.3, h * 1.3, 22), 7, 3, k % 2 == 0 ? CYAN : DEEP,
							new double[] {1, 0, 0});
				}
				m.alpha = 0;
				m.particle = 0;
			}

			/** 0 offset, 1 lance spins, 2 shard ring counter-spins, 3 shard ring pulses */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 2, 2, 3}, new int[][] {{}, {0}, {1}, {1}});
			}

			@Override
			int[][] steps(int i, double u) {
				// ph completes one full turn over the clip, so sin(2 * ph) pulses twice and the
				// last frame lines up with the first.
				double ph = Math.PI * 2 * i / frames;
				double pulse = 1 + 0.18 * Math.sin(2 * ph);
				return new int[][] {
						new int[] {0, 0, 0, 0},
						new int[] {1, 0, 0, units(36 * i)},
						new int[] {2, 0, 0, units(-72 * i)},
						new int[] {3, sc(pulse), sc(pulse), sc(pulse)}};
			}
		};
		FX[2] = new Fx(12, 2, 128, 128) { /* shard hit: solid flash then a ring of rising flecks */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0;
				m.alpha = 70;
				m.alphaGroup = 1;
				sphere(m, 0, 60, 0, 22, WHITE);
				m.bone = 1;
				m.alpha = 30;
				for (int k = 0; k < 10; k++) {
					double a = Math.PI * 2 * k / 10;
					double c = Math.cos(a), s = Math.sin(a);
					double up = (k % 3) * 14;
					m.particle = k % 2 == 0 ? pidSpark + 1 : 0;
					m.shard(p(c * 8, 60, s * 8), p(c * 48, 60 + up, s * 48), 10, 3,
							k % 2 == 0 ? LIGHT : CYAN, new double[] {0, 1, 0});
				}
				m.alpha = 0;
				m.alphaGroup = 0;
				m.particle = 0;
			}

			/** 0 offset, 1 flash swells then dies, 2 flecks spread out, 3 alpha fades */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 3, 3, 5}, new int[][] {{}, {0}, {1}, {1}});
			}

			@Override
			int[][] steps(int i, double u) {
				double fl = 1.5 * env(u * 1.6, 0.3);
				double b = 0.3 + 1.3 * clamp01(u / 0.5);
				return new int[][] {
						new int[] {0, 0, -60, 0},
						new int[] {1, sc(fl), sc(fl), sc(fl)},
						new int[] {2, sc(b), sc(b), sc(b)},
						new int[] {3, fade(30, (u - 0.4) / 0.6), 0, 0}};
			}
		};
		FX[3] = new Fx(40, 2, 128, 128) { /* teleport ring: a raised spinning ring of standing shards */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.alpha = 60;
				m.alphaGroup = 1;
				groundRing(m, 230, 860, 10, LIGHT);
				m.alpha = 140;
				groundRing(m, 250, 860, 16, CYAN);
				m.alpha = 30;
				m.particle = pidSpark + 1;
				for (int k = 0; k < 8; k++) {
					double a = Math.PI * 2 * k / 8;
					m.shard(p(Math.cos(a) * 230, 850, Math.sin(a) * 230),
							p(Math.cos(a) * 230, 900, Math.sin(a) * 230),
							16, 6, WHITE, new double[] {-Math.sin(a), 0, Math.cos(a)});
				}
				m.particle = 0;
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			/** 0 offset, 1 ring spins, 2 ring grows in and pulses, 3 fades in and out */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 2, 3, 5}, new int[][] {{}, {0}, {0},
						{1}});
			}

			@Override
			int[][] steps(int i, double u) {
				double in = clamp01(u / 0.15);
				// The scale grows in over the first 15% of u, with a small sine wobble tied to the
				// frame index.
				double pulse = (0.4 + 0.6 * in) * (1 + 0.06 * Math.sin(i * 0.9));
				return new int[][] {
						new int[] {0, 0, -860, 0},
						new int[] {1, 0, units(9 * i), 0},
						new int[] {2, sc(pulse), sc(1), sc(pulse)},
						new int[] {3, fade(30, Math.max(1 - in, (u - 0.9) / 0.1)), 0, 0}};
			}
		};
		FX[4] = new Fx(42, 2, 128, 128) { /* telegraph: ground rings that slowly tighten and turn */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.alpha = 80;
				m.alphaGroup = 1;
				groundRing(m, 80, 3, 5, CYAN);
				m.alpha = 150;
				groundRing(m, 62, 2, 3, DEEP);
				m.alpha = 60;
				for (int k = 0; k < 6; k++) {
					double a = Math.PI * 2 * k / 6;
					m.shard(p(Math.cos(a) * 70, 2, Math.sin(a) * 70), p(Math.cos(a) * 40, 2, Math.sin(a) * 40),
							10, 2, LIGHT, new double[] {0, 1, 0});
				}
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			/** 0 offset, 1 rings tighten with a slight wobble, 2 rings turn, 3 fades in and out */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 3, 2, 5}, new int[][] {{}, {0}, {0},
						{1}});
			}

			@Override
			int[][] steps(int i, double u) {
				double s = 1.35 - 0.4 * u + 0.05 * Math.sin(i * 1.3);
				return new int[][] {
						new int[] {0, 0, 0, 0},
						new int[] {1, sc(s), sc(1), sc(s)},
						new int[] {2, 0, units(-6 * i), 0},
						new int[] {3, fade(60, Math.max(1 - u / 0.1, (u - 0.93) / 0.07)), 0, 0}};
			}
		};
		FX[5] = new Fx(22, 2, 128, 128) { /* eruption: spark column erupts, armour light flares, frost shell rings out */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0; // the spark column, shooting upward
				for (int k = 0; k < 9; k++) {
					double a = Math.PI * 2 * k / 9 + 0.2;
					double r = 26 + (k % 3) * 10;
					double c = Math.cos(a), s = Math.sin(a);
					m.particle = k % 2 == 0 ? pidSpark + 1 : 0;
					// shards slant outward and upward, so the fan opens and lifts together
					m.shard(p(c * r * 0.5, 0, s * r * 0.5), p(c * r * 1.6, 90 + (k % 3) * 30, s * r * 1.6),
							18, 9, k % 3 == 0 ? LIGHT : CYAN, new double[] {-s, 0, c});
				}
				m.particle = 0;
				m.bone = 1; // armour light: a volume flaring at the feet
				m.alpha = 70;
				m.alphaGroup = 1;
				beam(m, 22, 6, 0, 240, LIGHT);
				m.bone = 2; // the frost shell rings out and thins
				m.alpha = 90;
				groundRing(m, 70, 2, 6, CYAN);
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			/** 0 offset, 1 spark rise + fan-out, 2 armour beam, 3 eruption ring, 4 desolidify */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 3, 3, 3, 5}, new int[][] {{}, {0}, {1}, {2},
						{1}});
			}

			@Override
			int[][] steps(int i, double u) {
				double rise = env(u * 1.15, 0.25);
				double beamH = env(u * 1.3, 0.2) * 1.2;
				double ring = 0.4 + 1.6 * clamp01(u / 0.6);
				return new int[][] {
						new int[] {0, 0, 0, 0},
						new int[] {1, sc(0.6 + 0.4 * rise), sc(rise), sc(0.6 + 0.4 * rise)},
						new int[] {2, sc(1 - 0.5 * u), sc(beamH), sc(1 - 0.5 * u)},
						new int[] {3, sc(ring), sc(1), sc(ring)},
						new int[] {4, fade(70, (u - 0.3) / 0.7), 0, 0}};
			}
		};
		FX[6] = new Fx(36, 2, 128, 128) { /* summon: a turning rune seal and a rising light column */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0; // the seal: twin flat rings plus a turning outward-facing rune wheel
				m.alpha = 60;
				m.alphaGroup = 1;
				groundRing(m, 90, 3, 6, CYAN);
				groundRing(m, 60, 3, 3, LIGHT);
				m.particle = pidMote + 1; // rune sparks twinkle around the seal
				for (int k = 0; k < 8; k++) {
					double a = Math.PI * 2 * k / 8;
					m.shard(p(Math.cos(a) * 92, 3, Math.sin(a) * 92), p(Math.cos(a) * 110, 30, Math.sin(a) * 110),
							12, 4, LIGHT, new double[] {-Math.sin(a), 0, Math.cos(a)});
				}
				m.particle = 0;
				m.bone = 1; // the rising column of light
				m.alpha = 110;
				beam(m, 55, 35, 0, 320, CYAN);
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			/** 0 offset, 1 seal spins, 2 column rises then sinks, 3 fades in and out */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 2, 3, 5}, new int[][] {{}, {0}, {1}, {1}});
			}

			@Override
			int[][] steps(int i, double u) {
				double b = env(clamp01((u - 0.15) / 0.85), 0.35);
				return new int[][] {
						new int[] {0, 0, 0, 0},
						new int[] {1, 0, units(10 * i), 0},
						new int[] {2, sc(1), sc(Math.max(0.01, b)), sc(1)},
						new int[] {3, fade(60, Math.max(1 - u / 0.12, (u - 0.8) / 0.2)), 0, 0}};
			}
		};
		FX[7] = new Fx(62, 2, 128, 128) { /* barrier guard: staggered rings of standing shards */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.alpha = 120;
				m.alphaGroup = 1;
				for (int ring = 0; ring < 3; ring++) {
					double h = 150 + ring * 220;
					double r = ring == 1 ? 250 : 210;
					for (int k = 0; k < 8; k++) {
						// Odd rings are rotated half a step (22.5°), so their shards sit between
						// the shards of the neighbouring rings.
						double a = Math.PI * 2 * (k + ring * 0.5) / 8;
						double c = Math.cos(a), s = Math.sin(a);
						m.particle = (k + ring) % 4 == 0 ? pidMote + 1 : 0;
						// stand up, then face outward: the guard reads as a glowing wall
						m.shard(p(c * r, h - 90, s * r), p(c * r, h + 90, s * r), 120, 8,
								ring == 1 ? CYAN : LIGHT, new double[] {c, 0, s});
					}
				}
				m.particle = 0;
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			/** 0 offset, 1 slow orbit, 2 rings close inward then shimmer, 3 fades in and out */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 2, 3, 5}, new int[][] {{}, {0}, {0},
						{1}});
			}

			@Override
			int[][] steps(int i, double u) {
				double in = clamp01(u / 0.1);
				double sh = 1 + 0.03 * Math.sin(i * 1.7);
				return new int[][] {
						new int[] {0, 0, -370, 0},
						new int[] {1, 0, units(4 * i), 0},
						new int[] {2, sc(sh * (0.7 + 0.3 * in)), sc(1), sc(sh * (0.7 + 0.3 * in))},
						new int[] {3, fade(120, Math.max(1 - in, (u - 0.88) / 0.12)), 0, 0}};
			}
		};
		FX[8] = new Fx(26, 2, 128, 128) { /* rubble: boulders detach around the feet, arc outward and rise, then drop */
			final int rocks = 12;

			@Override
			void mesh(InfernalOverlord.Mesh m) {
				for (int k = 0; k < rocks; k++) {
					m.bone = k; // each boulder flies independently
					double a = Math.PI * 2 * k / rocks;
					rock(m, Math.cos(a) * 60, 20, Math.sin(a) * 60, 18 + (k % 4) * 7, k,
							k % 3 == 0 ? ROCKDK : ROCK);
				}
				m.bone = rocks; // the cracked ground ring
				m.alpha = 90;
				m.alphaGroup = 1;
				groundRing(m, 120, 2, 8, ROCK);
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			/** 0-11 boulders fly, 12 offset, 13 ground ring spreads, 14 alpha fades */
			@Override
			SkinList skin() {
				// There are 15 transforms: 12 per-rock translates, then offset, ring scale and
				// alpha. The group indexes match the bone numbers set in mesh.
				int[] kinds = new int[15];
				int[][] groups = new int[15][];
				for (int k = 0; k < rocks; k++) {
					kinds[k] = 1;
					groups[k] = new int[] {k};
				}
				kinds[12] = 0;
				groups[12] = new int[] {};
				kinds[13] = 3;
				groups[13] = new int[] {12};
				kinds[14] = 5;
				groups[14] = new int[] {1};
				return new SkinList(kinds, groups);
			}

			@Override
			int[][] steps(int i, double u) {
				int[][] st = new int[15][];
				// t is measured in ticks, not frames, so the trajectory depends on delay. For rock
				// 0 (up 9, out 3) at frame 10, t = 20: h = 180 - 128 = 52, and x = 60.
				double t = i * delay;
				for (int k = 0; k < rocks; k++) {
					double a = Math.PI * 2 * k / rocks;
					double out = 3.0 + (k % 3), up = 9.0 + (k % 4) * 2.5;
					// The drop is capped at 20 below the start height so boulders don't sink out
					// of sight.
					double h = Math.max(-20.0, up * t - 0.32 * t * t); // rises, then falls
					st[k] = new int[] {k, (int)Math.round(Math.cos(a) * out * t),
							(int)Math.round(-h), (int)Math.round(-Math.sin(a) * out * t)};
				}
				double ring = 0.3 + 1.8 * clamp01(u / 0.5);
				st[12] = new int[] {12, 0, 0, 0};
				st[13] = new int[] {13, sc(ring), sc(1), sc(ring)};
				st[14] = new int[] {14, fade(90, u), 0, 0};
				return st;
			}
		};
		FX[9] = new Fx(34, 2, 128, 128) { /* pillar: a tall shaft of cold light with an outward crown of shards */
			@Override
			void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0; // the pillar: a shaft of cold light
				m.alpha = 70;
				m.alphaGroup = 1;
				beam(m, 150, 90, 0, 1150, LIGHT);
				m.alpha = 140;
				beam(m, 210, 160, 0, 700, CYAN);
				m.bone = 1; // the splash ring at the impact point
				m.alpha = 60;
				groundRing(m, 200, 4, 18, LIGHT);
				m.particle = pidSpark + 1; // an eruption of sparks pushing outward
				for (int k = 0; k < 12; k++) {
					double a = Math.PI * 2 * k / 12;
					// tapered shards standing up out of the ground: a crown, not a flat ring
					m.shard(p(Math.cos(a) * 160, 0, Math.sin(a) * 160),
							p(Math.cos(a) * 260, 160 + (k % 3) * 60, Math.sin(a) * 260), 26, 10,
							k % 2 == 0 ? CYAN : LIGHT, new double[] {-Math.sin(a), 0, Math.cos(a)});
				}
				m.particle = 0;
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			/** 0 offset, 1 shaft rises then thins, 2 splash spreads, 3 desolidify */
			@Override
			SkinList skin() {
				return new SkinList(new int[] {0, 3, 3, 5}, new int[][] {{}, {0}, {1}, {1}});
			}

			@Override
			int[][] steps(int i, double u) {
				double up = env(u * 1.2, 0.25);
				double thin = 1 - 0.85 * clamp01((u - 0.45) / 0.55);
				double ring = 0.3 + 1.2 * clamp01(u / 0.4);
				return new int[][] {
						new int[] {0, 0, 0, 0},
						new int[] {1, sc(thin), sc(Math.max(0.02, up)), sc(thin)},
						new int[] {2, sc(ring), sc(env(u * 1.1, 0.3)), sc(ring)},
						new int[] {3, fade(60, (u - 0.5) / 0.5), 0, 0}};
			}
		};

	}

	/** A crude boulder as a jittered icosahedron solid; seed varies the silhouette per rock. */
	private static void rock(InfernalOverlord.Mesh m, double cx, double ch, double cf, double r, int seed,
			int colour) {
		double[][] pts = new double[ICO.length][];
		for (int i = 0; i < ICO.length; i++) {
			// ICO vertices all share the length sqrt(1 + PHI²). Dividing by it puts every vertex
			// on a sphere of radius r before jitter is applied.
			double l = Math.sqrt(1 + PHI * PHI);
			// (seed * 31 + i * 17) % 11 lies in 0..10 for non-negative seeds, so the jitter factor
			// lies in 0.75..1.25. For example, seed 1 and i 0 give 31 % 11 = 9, and a factor of
			// 1.2.
			double j = 0.75 + 0.5 * (((seed * 31 + i * 17) % 11) / 10.0); // radius jitter 0.75-1.25
			pts[i] = p(cx + ICO[i][0] / l * r * j, ch + ICO[i][1] / l * r * j, cf + ICO[i][2] / l * r * j);
		}
		m.solid(pts, ICO_FACES, colour);
	}

	private static void sphere(InfernalOverlord.Mesh m, double cx, double ch, double cf, double r, int colour) {
		// Seed 0 always gives the same jitter, so every sphere has the same lumpy silhouette.
		rock(m, cx, ch, cf, r, 0, colour);
	}

	/** Frame ids of each effect's clip in the shared frame file; frames[e] belongs to effect e. */
	static final class Clips {
		int[][] frames = new int[GFX_COUNT][];
	}

	/** A soft glowing particle that drifts vertically at speed vy, shrinks and fades through its colours. */
	private static ParticleDefinition glow(int life, float size, float alpha, int vy, int... colours) {
		ParticleDefinition d = new ParticleDefinition();
		d.setStartVelocity(new ParticleVector(0, vy, 0));
		d.setEndVelocity(new ParticleVector(0, vy, 0));
		d.setGravity(new ParticleVector(0, 0, 0));
		d.setLifeSpan(life);
		d.setStartColor(colours[0]);
		d.setSpawnRate(1);
		d.setStartSize(size);
		d.setEndSize(size * 0.2f); // shrinks to a fifth over its life
		d.setStartAlpha(alpha);
		d.initializeSteps();
		d.setColors(colours);
		d.setSoftGlow(true);
		return d;
	}

	/** Appends the kharos particle definitions once; must run before any emitter attaches to them. */
	private static void registerParticles() {
		// A non-negative pidSpark means the three definitions were already appended. Without this
		// check, a second call would grow the cache again and leave the earlier ids pointing at
		// stale slots.
		if (pidSpark >= 0)
			return;
		ParticleDefinition[] old = ParticleDefinition.cache;
		ParticleDefinition[] grown = Arrays.copyOf(old, old.length + 3);
		// New ids start at the old cache length, so the three new definitions take the first three
		// slots past the existing ones.
		pidSpark = old.length;
		pidTrail = old.length + 1;
		pidMote = old.length + 2;
		// white core, blue-white rime, deep blue to nothing
		grown[pidSpark] = glow(16, 0.9f, 0.75f, -3, 0xFFFFFF, 0xA8FFFF, 0x30D8F0, 0x0A4A80);
		// propellant: bright leading edge trailing into dim ice
		grown[pidTrail] = glow(14, 2.2f, 0.5f, 0, 0xE8FFFF, 0x60E8FF, 0x1890C8, 0x082C50);
		// slow decorative drift
		grown[pidMote] = glow(30, 1.2f, 0.45f, -1, 0xC8FFFF, 0x48D0F0, 0x105088);
		// The grown array is only published once all three slots are filled.
		ParticleDefinition.cache = grown;
	}

	/** Builds the frame data of all ten effects into the shared frame file and registers their mesh suppliers. */
	static Clips appendFrames(List<FrameReader> all, int file) {
		// This has to run before any mesh supplier calls fx.mesh, because the meshes read
		// pidSpark, pidTrail and pidMote.
		registerParticles();
		Clips c = new Clips();
		for (int e = 0; e < GFX_COUNT; e++) {
			Fx fx = FX[e];
			SkinList sl = fx.skin();
			c.frames[e] = new int[fx.frames];
			for (int i = 0; i < fx.frames; i++) {
				// u runs 0 to 1 across the clip: frame 0 gets 0 and the last frame gets exactly 1.
				// A one-frame clip would divide by zero here, so every effect needs at least two
				// frames.
				int[][] st = fx.steps(i, i / (double)(fx.frames - 1));
				int[] lab = new int[st.length], x = new int[st.length], y = new int[st.length], z =
						new int[st.length];
				for (int k = 0; k < st.length; k++) {
					lab[k] = st[k][0];
					x[k] = st[k][1];
					y[k] = st[k][2];
					z[k] = st[k][3];
				}
				// The frame id packs the file number into the high 16 bits and the frame's index
				// in the shared list into the low 16. The id has to be taken before the add, so
				// that it points at the frame about to be appended.
				c.frames[e][i] = (file << 16) | all.size();
				all.add(FrameReader.createSynthetic(sl, lab, x, y, z, fx.delay));
			}
		}
		for (int j = 0; j < GFX_COUNT; j++) {
			// The loop variable is copied into an effectively final local so that each lambda
			// captures its own effect index.
			int idx = j;
			// Models are built lazily, every time the supplier is asked. Each call gets a fresh
			// Mesh, so state such as alpha or bone never leaks from one effect into the next.
			Model.customModels.put(FIRST_MODEL + j, () -> {
				InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
				FX[idx].mesh(m);
				return InfernalOverlord.build(m);
			});
		}
		return c;
	}

	static boolean registerAnimations(Clips c) {
		boolean ok = true;
		for (int e = 0; e < GFX_COUNT; e++) {
			int[] d = new int[c.frames[e].length];
			Arrays.fill(d, FX[e].delay);
			// Every frame gets the same delay. &= keeps going after a failed registration, so all
			// ten are attempted and the result reports whether every one of them succeeded.
			ok &= Animation.registerCustom(FIRST_ANIM + e, c.frames[e], d, -1, 5);
		}
		return ok;
	}

	/** Clones spot anim 0 into the ten effect graphics and caches them. */
	static void registerSpotAnims() {
		// Every graphic is cloned from spot anim 0. If the cache or that entry isn't loaded yet,
		// this returns and registers nothing.
		if (SpotAnim.cache == null || SpotAnim.cache[0] == null)
			return;
		// FIRST_GFX + GFX_COUNT is one past GFX_PILLAR (3079), so the array has room for
		// every effect id.
		if (SpotAnim.cache.length < FIRST_GFX + GFX_COUNT)
			SpotAnim.cache = Arrays.copyOf(SpotAnim.cache, FIRST_GFX + GFX_COUNT);
		for (int e = 0; e < GFX_COUNT; e++) {
			// Graphic ids follow FX order: effect e becomes GFX_SLASH + e, using model FIRST_MODEL
			// + e and animation FIRST_ANIM + e.
			SpotAnim g = SpotAnim.cache[0].copy(GFX_SLASH + e);
			// Recolours copied from spot anim 0 are dropped so the mesh keeps its own HSL colours.
			g.removeRecolors();
			g.setModelId(FIRST_MODEL + e);
			g.setAnimation(FIRST_ANIM + e);
			g.setSizeXY(FX[e].sizeXY);
			g.setSizeZ(FX[e].sizeZ);
			g.rotation = 0;
			g.shadow = 70;
			g.lightness = 0;
			g.cache();
		}
		spotAnimsRegistered = true;
	}
	static boolean spotAnimsRegistered;
}
