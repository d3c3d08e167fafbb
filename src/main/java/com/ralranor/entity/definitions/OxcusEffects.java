/*
 * Builds ten procedural spot-animation effects and registers their particles, frames, models,
 * animations and spot animations with the engine. Each FX entry pairs a mesh builder, a skin list
 * of transform ops and a per-frame steps function whose rows line up one-to-one with those ops.
 * appendFrames must run first: it adds four particle definitions, turns every effect's steps into
 * synthetic frames in the shared list and installs a model supplier per effect. registerAnimations
 * needs the Clips that appendFrames returns, and registerSpotAnims ties each spot id to its model
 * and animation.
 */
package com.ralranor.entity.definitions;

import com.ralranor.content.SkinList;
import com.ralranor.graphics.animation.Animation;
import com.ralranor.graphics.animation.FrameReader;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.model.Model;
import com.ralranor.graphics.particle.ParticleDefinition;
import com.ralranor.graphics.particle.ParticleVector;

import java.util.List;

/** Oxcus's spot animations 3080-3089 and the authored vfx behind them. */
public final class OxcusEffects {

	/** The new spot animations, one id each. */
	public static final int GFX_SLASH = 3080;
	public static final int GFX_SHIELD = 3081;
	public static final int GFX_WARNING = 3082;
	public static final int GFX_BLAST = 3083;
	public static final int GFX_BLAST_HIT = 3084;
	public static final int GFX_OVERHEAT = 3085;
	public static final int GFX_RECHARGE = 3086;
	public static final int GFX_BOLT = 3087;
	public static final int GFX_BOLT_HIT = 3088;
	public static final int GFX_DEATH = 3089;

	/**
	 * Effect index e in FX maps to spot id FIRST_GFX + e, animation id FIRST_ANIM + e and model id
	 * FIRST_MODEL + e, so the GFX_ constants must stay in FX order; GFX_COUNT sizes FX and bounds
	 * every registration loop.
	 */
	private static final int FIRST_GFX = 3080;
	private static final int GFX_COUNT = 10;
	private static final int FIRST_ANIM = 30150;
	private static final int FIRST_MODEL = 199920;

	/** Radius of the blast and its warning rings. */
	private static final double BLAST_RADIUS = 704;

	// ---- palette

	private static final int WHITE = InfernalOverlord.hsl(9, 3, 124);
	private static final int YELLOW = InfernalOverlord.hsl(9, 6, 98);
	private static final int GOLD = InfernalOverlord.hsl(7, 6, 80);
	private static final int ORANGE = InfernalOverlord.hsl(5, 7, 66);
	private static final int RED = InfernalOverlord.hsl(1, 7, 54);
	private static final int DEEPRED = InfernalOverlord.hsl(0, 7, 36);
	private static final int STEAM = InfernalOverlord.hsl(0, 0, 112);
	private static final int STEAMDK = InfernalOverlord.hsl(0, 0, 84);
	private static final int SMOKE = InfernalOverlord.hsl(0, 0, 34);
	private static final int METAL = InfernalOverlord.hsl(0, 0, 24);

	private OxcusEffects() {}

	// ---- coordinate helpers: points are authored as (x, h up, f)

	private static double[] p(double x, double h, double f) {
		return InfernalOverlord.p(x, h, f);
	}

	/** Degrees to engine angle units, wrapped to 0..2047. */
	private static int units(double deg) {
		// 2048 units make a full turn, and the mask wraps negatives: -70 degrees gives
		// round(-398.2) = -398, and -398 & 2047 = 1650.
		return (int) Math.round(deg * 2048 / 360.0) & 2047;
	}

	/** An authored multiplier to the engine's raw scale, where 128 means 1x; never negative. */
	private static int sc(double s) {
		// Rounds to nearest, so 0.6 gives round(76.8) = 77; any negative multiplier clamps to 0.
		return (int) Math.max(0, Math.round(128 * s));
	}

	/** Alpha step fading from base alpha a0 towards transparent by the clamped fraction f. */
	private static int fade(int a0, double f) {
		// The step is an eighth of the headroom above a0, scaled by f: with a0 = 20, f = 1 gives
		// round(235 / 8) = 29, and any f at or below 0 gives 0, so callers can pass unclamped
		// windows such as (u - 0.35) / 0.65.
		return (int) Math.round((255 - a0) * Math.max(0, Math.min(1, f)) / 8.0);
	}

	/** Smooth 0..1 response over a normalized 0..1 time, peaking at `peak`. */
	private static double env(double u, double peak) {
		u = Math.max(0, Math.min(1, u));
		// Rises as a quarter sine to 1 at u = peak, then falls as a quarter cosine to 0 at u = 1;
		// env(0.15, 0.3) = sin(pi/4), about 0.71. peak must lie strictly between 0 and 1 or one
		// branch divides by zero. Callers stretch time, so env(u * 1.6, 0.3) peaks at u = 0.1875
		// and sits at 0 from u = 0.625.
		return u < peak ? Math.sin((u / peak) * Math.PI / 2) : Math.cos(((u - peak) / (1 - peak)) * Math.PI / 2);
	}

	private static double clamp01(double v) {
		return Math.max(0, Math.min(1, v));
	}

	// ---- shared geometry

	/** A closed ring lying along the ground plane (constant height). */
	private static void groundRing(InfernalOverlord.Mesh m, double r, double h, double thick, int colour,
			int n) {
		// Places n points evenly on a circle of radius r at height h, all with the same thickness
		// and colour; the closing flag joins the last point back to the first.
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

	/** A straight vertical tapered beam. */
	private static void beam(InfernalOverlord.Mesh m, double x, double f, double r0, double r1, double h0,
			double h1, int colour) {
		// Three collinear points with the middle radius averaged give a linear taper from r0 at h0
		// to r1 at h1; two colours are passed, one per segment between points.
		m.smoothTube(new double[][] { p(x, h0, f), p(x, (h0 + h1) / 2, f), p(x, h1, f) },
				new double[] { r0, (r0 + r1) / 2, r1 }, new int[] { colour, colour }, 8, 1, false);
	}

	// ---- a solid blob

	/** Unit icosahedron vertices (12) and faces (20). */
	private static final double PHI = (1 + Math.sqrt(5)) / 2;
	/**
	 * Every vertex has length sqrt(1 + PHI * PHI), which blob divides out to put it on a sphere.
	 */
	private static final double[][] ICO = {
			{ -1, PHI, 0 }, { 1, PHI, 0 }, { -1, -PHI, 0 }, { 1, -PHI, 0 },
			{ 0, -1, PHI }, { 0, 1, PHI }, { 0, -1, -PHI }, { 0, 1, -PHI },
			{ PHI, 0, -1 }, { PHI, 0, 1 }, { -PHI, 0, -1 }, { -PHI, 0, 1 } };
	private static final int[][] ICO_FACES = {
			{ 0, 11, 5 }, { 0, 5, 1 }, { 0, 1, 7 }, { 0, 7, 10 }, { 0, 10, 11 },
			{ 1, 5, 9 }, { 5, 11, 4 }, { 11, 10, 2 }, { 10, 7, 6 }, { 7, 1, 8 },
			{ 3, 9, 4 }, { 3, 4, 2 }, { 3, 2, 6 }, { 3, 6, 8 }, { 3, 8, 9 },
			{ 4, 9, 5 }, { 2, 4, 11 }, { 6, 2, 10 }, { 8, 6, 7 }, { 9, 8, 1 } };

	/**
	 * A rounded icosahedral blob standing in for a cloud or chunk. A nonzero seed jitters each vertex's
	 * radius so no two parts match.
	 */
	private static void blob(InfernalOverlord.Mesh m, double cx, double ch, double cf, double r, int seed,
			int colour) {
		double[][] pts = new double[ICO.length][];
		double l = Math.sqrt(1 + PHI * PHI);
		for (int i = 0; i < ICO.length; i++) {
			// Seed 0 keeps a true sphere; otherwise (seed * 31 + i * 17) % 11 picks one of eleven
			// steps giving j from 0.8 to 1.2. For seed 3, vertex 0 gives 93 % 11 = 5, so j = 1.0,
			// and vertex 1 gives 110 % 11 = 0, so j = 0.8.
			double j = seed == 0 ? 1.0 : 0.8 + 0.4 * ((seed * 31 + i * 17) % 11 / 10.0);
			pts[i] = p(cx + ICO[i][0] / l * r * j, ch + ICO[i][1] / l * r * j, cf + ICO[i][2] / l * r * j);
		}
		m.solid(pts, ICO_FACES, colour);
	}

	// ---- bone layouts and the frame steps for each effect

	private abstract static class Fx {
		/**
		 * Frame count and per-frame delay feed both the synthetic frames and the animation
		 * registration; sizeXY and sizeZ go to the spot animation, and every effect here passes
		 * 128.
		 */
		final int frames;
		final int delay;
		final int sizeXY, sizeZ;

		Fx(int frames, int delay, int sizeXY, int sizeZ) {
			this.frames = frames;
			this.delay = delay;
			this.sizeXY = sizeXY;
			this.sizeZ = sizeZ;
		}

		/**
		 * Implementations set the Mesh's bone, alpha, alphaGroup and particle fields before the
		 * primitives that should use them and put them back to 0 once done.
		 */
		abstract void mesh(InfernalOverlord.Mesh m);

		/**
		 * Op codes as used here: 1 takes a translation, 2 a rotation from units(), 3 a scale from
		 * sc(), 5 an alpha step from fade(), and 0 has no group and carries an offset, often the
		 * negated height of the part the next rows act on. Op-5 groups name Mesh alphaGroup
		 * values; every other op's groups name bones. Row k returned by steps must carry label k
		 * and match op k here.
		 */
		abstract SkinList skin();

		/** One {label, x, y, z} row per skin op, for frame i at normalized time u. */
		abstract int[][] steps(int i, double u);
	}

	/** Wraps the op types and their bone groups in a skin list. */
	private static SkinList skinOf(int[] ops, int[][] groups) {
		return new SkinList(ops, groups);
	}

	// ---- the ten effects ----

	private static final Fx[] FX = new Fx[GFX_COUNT];

	static {
		// GFX_SLASH: a layered glowing arc swept around, with sparks thrown off along it.
		FX[0] = new Fx(14, 2, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				m.alphaGroup = 1;
				// Nine points sweep from -80 to +80 degrees at radius 96 with height 104 + 30
				// sin(a), so the arc climbs from about 74 at one end to about 134 at the other.
				int n = 9;
				double[][] arc = new double[n][];
				for (int i = 0; i < n; i++) {
					double a = Math.toRadians(-80.0 + 160.0 * i / (n - 1));
					double r = 96.0;
					arc[i] = p(Math.sin(a) * r, 104 + 30 * Math.sin(a), Math.cos(a) * r);
				}
				int[][] layer = { { 20, WHITE }, { 90, YELLOW }, { 150, ORANGE } };
				double[] thick = { 4, 9, 15 };
				for (int l = 0; l < layer.length; l++) {
					double[] radii = new double[n];
					int[] cols = new int[n - 1];
					for (int i = 0; i < n; i++) {
						// Thickness follows a half sine along the arc, from 0.5 at both ends to
						// 0.5 + thick in the middle; cols has n - 1 entries, one per segment.
						radii[i] = 0.5 + thick[l] * Math.sin(Math.PI * i / (n - 1));
					}
					java.util.Arrays.fill(cols, layer[l][1]);
					// Layers go from thinnest to thickest with alphas 20, 90 and 150, so the white
					// core is the narrowest.
					m.alpha = layer[l][0];
					m.smoothTube(arc, radii, cols, 6, 3, false);
				}
				m.alpha = 60;
				// Shards at odd points 1, 3, 5 and 7 reach 25 percent further out and 12 higher;
				// particle ids are stored plus one so that 0 means no particle.
				for (int i = 1; i < n - 1; i += 2) {
					m.particle = pidSpark + 1;
					m.shard(arc[i], p(arc[i][0] * 1.25, arc[i][1] + 12, arc[i][2] * 1.25), 6, 2, ORANGE,
							new double[] { 0, 1, 0 });
				}
				m.particle = 0;
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			@Override SkinList skin() {
				return skinOf(new int[] { 0, 2, 3, 5 },
						new int[][] { {}, { 0 }, { 0 }, { 1 } });
			}

			@Override int[][] steps(int i, double u) {
				// The -104 offset matches the arc's base height. At u = 0 the arc is 0.6 wide and
				// the sweep starts at units(-70) = 1650; the width reaches 1.1 by u = 0.35, the
				// sweep ends at units(70) = 398 by u = 0.4, and fading runs over the last 65
				// percent.
				double grow = 0.6 + 0.5 * clamp01(u / 0.35);
				return new int[][] {
						{ 0, 0, -104, 0 },
						{ 1, 0, units(-70 + 140 * clamp01(u / 0.4)), 0 },
						{ 2, sc(grow), sc(1.0), sc(grow) },
						{ 3, fade(20, (u - 0.35) / 0.65), 0, 0 } };
			}
		};

		// GFX_SHIELD: a curved wall of hexagonal panels that rises fast, holds and flickers.
		FX[1] = new Fx(60, 3, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				double r = 46, radius = 300;
				// colStep is the angle in radians that 1.5 panel radii span on the 300 circle
				// (0.23) and rowStep, about 79.7, is the hex row pitch; odd columns shift up half
				// a row to interlock, and the bit test also holds for negative c in two's
				// complement.
				double colStep = 1.5 * r / radius;
				double rowStep = Math.sqrt(3) * r;
				m.alphaGroup = 1;
				for (int c = -4; c <= 4; c++) {
					double a = c * colStep, sx = Math.sin(a), cf = Math.cos(a);
					for (int row = 0; row < 7; row++) {
						double h = 90 + row * rowStep + ((c & 1) != 0 ? rowStep / 2 : 0);
						// Row 6 reaches 568 in even columns but about 607.9 in odd ones, so the
						// cap drops it there, leaving 5 * 7 + 4 * 6 = 59 panels.
						if (h > 600) {
							continue;
						}
						double[] at = p(sx * radius, h, cf * radius);
						double[] out = p(sx * (radius + 5), h, cf * (radius + 5));
						m.alpha = 185;
						m.particle = ((c + row) % 5 == 0) ? pidEmber + 1 : 0;
						// The outer panel is a 5-unit-deep prism shrunk by 6 so neighbours leave a
						// gap; diagonals where c + row is a multiple of 5 carry embers and
						// multiples of 3 are gold.
						m.segment(at, out, r - 6, r - 6, (c + row) % 3 == 0 ? GOLD : YELLOW);
						m.particle = 0;
						m.alpha = 150;
						// a flat face standing just inside the rim
						double[] back = p(sx * (radius - 3), h, cf * (radius - 3));
						// The inner face sits 3 inside the rim, nearly full size and more
						// transparent.
						m.segment(back, at, r - 1, r - 1, ORANGE);
					}
				}
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			@Override SkinList skin() {
				return skinOf(new int[] { 0, 3, 5 }, new int[][] { {}, { 0 }, { 1 } });
			}

			@Override int[][] steps(int i, double u) {
				// Entry completes at u = 0.08, about frame 4.7 of 60; sh and flicker vary by frame
				// index rather than by u. The alpha row takes the largest of the fade-in, the
				// fade-out over the last 10 percent and a 0 to 0.12 flicker; at frame 0 it is
				// fade(150, 1) = round(105 / 8) = 13.
				double in = clamp01(u / 0.08);
				double sh = 1 + 0.02 * Math.sin(i * 1.9);
				double s = (0.6 + 0.4 * in) * sh;
				double flicker = 0.12 * (0.5 + 0.5 * Math.sin(i * 2.7));
				return new int[][] {
						{ 0, 0, -330, 0 },
						{ 1, sc(s), sc(0.8 + 0.2 * in), sc(s) },
						{ 2, fade(150, Math.max(Math.max(1 - in, (u - 0.9) / 0.1), flicker)), 0, 0 } };
			}
		};

		// GFX_WARNING: slowly turning ground rings out to the blast radius, with fiery spokes.
		FX[2] = new Fx(45, 2, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				m.alphaGroup = 1;
				for (int k = 1; k <= 4; k++) {
					// Rings sit at radii 176, 352, 528 and 704 with 22, 28, 34 and 40 points; the
					// outermost is thicker and fainter and marks the full blast radius.
					m.alpha = (k == 4) ? 60 : 110;
					groundRing(m, BLAST_RADIUS * k / 4.0, 3, (k == 4) ? 14 : 8, (k % 2 == 0) ? ORANGE : GOLD,
							16 + 6 * k);
				}
				m.alpha = 140;
				for (int k = 0; k < 12; k++) {
					double a = Math.PI * 2 * k / 12, c = Math.cos(a), s = Math.sin(a);
					m.particle = (k % 3 == 0) ? pidEmber + 1 : 0;
					// Twelve spokes run from 20 to 97 percent of the radius, with embers on every
					// third.
					m.shard(p(c * BLAST_RADIUS * 0.2, 2, s * BLAST_RADIUS * 0.2),
							p(c * BLAST_RADIUS * 0.97, 2, s * BLAST_RADIUS * 0.97), 10, 2, ORANGE,
							new double[] { 0, 1, 0 });
				}
				m.particle = 0;
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			@Override SkinList skin() {
				return skinOf(new int[] { 0, 2, 3, 5 }, new int[][] { {}, { 0 }, { 0 }, { 1 } });
			}

			@Override int[][] steps(int i, double u) {
				// The rings turn 2 degrees per frame, so frame 44 sits at units(88) = 501. The
				// fade amount falls linearly from 0.75 to 0 by u = 0.85 with a 0 to 0.15 flicker
				// on top, so the rings are faintest at the start.
				double pulse = 1 + 0.025 * Math.sin(i * 0.9);
				double f = 0.75 * (1 - clamp01(u / 0.85)) + 0.15 * (0.5 + 0.5 * Math.sin(i * 1.4));
				return new int[][] {
						{ 0, 0, 0, 0 },
						{ 1, 0, units(2 * i), 0 },
						{ 2, sc(pulse), sc(1), sc(pulse) },
						{ 3, fade(60, f), 0, 0 } };
			}
		};

		// GFX_BLAST: a shockwave ring at the blast radius, rising beams and a central flash.
		FX[3] = new Fx(30, 2, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				// Three bones let each part scale on its own: 0 holds the rings, 1 the beams and 2
				// the flash blob at height 480.
				m.bone = 0;
				m.alpha = 50;
				m.alphaGroup = 1;
				groundRing(m, BLAST_RADIUS, 6, 16, YELLOW, 40);
				m.alpha = 110;
				groundRing(m, 680, 4, 30, ORANGE, 40);

				m.bone = 1;
				m.alpha = 60;
				for (int k = 0; k < 10; k++) {
					double a = Math.PI * 2 * k / 10 + 0.3;
					// (k * 7) % 5 runs 0, 2, 4, 1, 3 and repeats, so beams stand between 0.55 and
					// 0.95 of the blast radius, about 387 to 669, in a scattered order.
					double r = BLAST_RADIUS * (0.55 + 0.4 * ((k * 7) % 5) / 4.0);
					m.particle = (k % 2 == 0) ? pidSpark + 1 : 0;
					beam(m, Math.cos(a) * r, Math.sin(a) * r, 16, 4, 0, 420, k % 2 == 0 ? YELLOW : GOLD);
				}
				m.particle = 0;

				m.bone = 2;
				m.alpha = 110;
				blob(m, 0, 480, 0, 60, 0, YELLOW);
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			@Override SkinList skin() {
				return skinOf(new int[] { 0, 3, 3, 0, 3, 5 },
						new int[][] { {}, { 0 }, { 1 }, {}, { 2 }, { 1 } });
			}

			@Override int[][] steps(int i, double u) {
				// The ring widens from 0.12 to full size by u = 0.35. Beams peak at u = 0.25 and
				// reach 0 by about u = 0.83, where the 0.02 floor keeps their height scale at
				// sc(0.02) = 3. The flash peaks at 1.8 near u = 0.14, and the second op-0 row
				// carries -480, the blob's height.
				double ring = 0.12 + 0.88 * clamp01(u / 0.35);
				double rise = 1.0 * env(u * 1.2, 0.30);
				double flash = 1.8 * env(u * 1.8, 0.25);
				return new int[][] {
						{ 0, 0, 0, 0 },
						{ 1, sc(ring), sc(1), sc(ring) },
						{ 2, sc(1), sc(Math.max(0.02, rise)), sc(1) },
						{ 3, 0, -480, 0 },
						{ 4, sc(flash), sc(flash), sc(flash) },
						{ 5, fade(40, (u - 0.3) / 0.7), 0, 0 } };
			}
		};

		// GFX_BLAST_HIT: a flash with a burst of flame shards around the target.
		FX[4] = new Fx(12, 2, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0;
				m.alpha = 60;
				m.alphaGroup = 1;
				blob(m, 0, 70, 0, 26, 0, YELLOW);
				m.bone = 1;
				m.alpha = 40;
				for (int k = 0; k < 9; k++) {
					double a = Math.PI * 2 * k / 9, c = Math.cos(a), s = Math.sin(a);
					m.particle = (k % 2 == 0) ? pidSpark + 1 : 0;
					// Nine shards fan out to heights 120, 145 or 170 by k % 3, each passing its
					// tangent (-s, 0, c) as the last argument.
					m.shard(p(c * 10, 20, s * 10), p(c * 40, 120 + (k % 3) * 25, s * 40), 16, 3,
							k % 3 == 0 ? RED : ORANGE, new double[] { -s, 0, c });
				}
				m.alpha = 0;
				m.alphaGroup = 0;
				m.particle = 0;
			}

			@Override SkinList skin() {
				return skinOf(new int[] { 0, 3, 3, 5 }, new int[][] { {}, { 0 }, { 1 }, { 1 } });
			}

			@Override int[][] steps(int i, double u) {
				// The flash peaks at 1.6 at u = 0.1875 and is gone by u = 0.625, the shard burst
				// grows from 0.3 to 1.3 by u = 0.45, and everything fades over the last 60
				// percent.
				double fl = 1.6 * env(u * 1.6, 0.30);
				double b = 0.3 + 1.0 * clamp01(u / 0.45);
				return new int[][] {
						{ 0, 0, -40, 0 },
						{ 1, sc(fl), sc(fl), sc(fl) },
						{ 2, sc(b), sc(b), sc(b) },
						{ 3, fade(40, (u - 0.4) / 0.6), 0, 0 } };
			}
		};

		// GFX_OVERHEAT: pulsing heat rings with rising shards, and steam puffing from the vents.
		FX[5] = new Fx(54, 3, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0;
				m.alphaGroup = 1;
				m.alpha = 50;
				groundRing(m, 280, 3, 18, RED, 8);
				m.alpha = 110;
				groundRing(m, 300, 2, 34, DEEPRED, 8);
				m.alpha = 90;
				groundRing(m, 200, 2, 8, ORANGE, 8);
				// Sixteen heat shards stand at radii 250, 275 or 300 and reach heights 140 to 320;
				// every fourth emits heat particles.
				for (int k = 0; k < 16; k++) {
					double a = Math.PI * 2 * k / 16 + 0.1;
					double r = 250 + (k % 3) * 25;
					m.particle = (k % 4 == 0) ? pidHeat + 1 : 0;
					m.shard(p(Math.cos(a) * r, 0, Math.sin(a) * r),
							p(Math.cos(a) * r, 140 + (k % 4) * 60, Math.sin(a) * r), 14, 3, k % 2 == 0 ? RED : ORANGE,
							new double[] { Math.cos(a), 0, Math.sin(a) });
				}
				m.particle = 0;

				// VENTS is assigned after this static block in initialization order, so it is only
				// read inside these methods, which run later. Each vent gets three puffs, each on
				// bone 1 + v * 3 + k and alpha group 2 + v * 3 + k with its own jitter seed.
				for (int v = 0; v < VENTS.length; v++) {
					for (int k = 0; k < 3; k++) {
						m.bone = 1 + v * 3 + k;
						m.alphaGroup = 2 + v * 3 + k;
						m.alpha = 120;
						m.particle = (k == 0) ? pidSteam + 1 : 0;
						blob(m, VENTS[v][0], VENTS[v][1], VENTS[v][2], 34, v * 3 + k + 1,
								k == 1 ? STEAMDK : STEAM);
					}
				}
				m.particle = 0;
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			@Override SkinList skin() {
				// Three rows for the ring group, then four per puff (op-0 offset, scale,
				// translate, alpha), so six vents give 3 + 4 * 18 = 75 rows; steps must build the
				// same layout.
				int n = VENTS.length * 3;
				int[] op = new int[3 + 4 * n];
				int[][] g = new int[op.length][];
				op[0] = 0; g[0] = new int[] {};
				op[1] = 3; g[1] = new int[] { 0 };
				op[2] = 5; g[2] = new int[] { 1 };
				for (int k = 0; k < n; k++) {
					op[3 + 4 * k] = 0; g[3 + 4 * k] = new int[] {};
					op[4 + 4 * k] = 3; g[4 + 4 * k] = new int[] { 1 + k };
					op[5 + 4 * k] = 1; g[5 + 4 * k] = new int[] { 1 + k };
					op[6 + 4 * k] = 5; g[6 + 4 * k] = new int[] { 2 + k };
				}
				return skinOf(op, g);
			}

			@Override int[][] steps(int i, double u) {
				int n = VENTS.length * 3;
				int[][] st = new int[3 + 4 * n][];
				double in = clamp01(u / 0.10);
				double out = clamp01((u - 0.88) / 0.12);
				double pulse = (0.85 + 0.15 * in) * (1 + 0.04 * Math.sin(i * 1.1));
				st[0] = new int[] { 0, 0, 0, 0 };
				st[1] = new int[] { 1, sc(pulse), sc(1 + 0.25 * Math.sin(i * 0.7)), sc(pulse) };
				st[2] = new int[] { 2, fade(50, Math.max(1 - in, out)), 0, 0 };
				// t counts ticks, frame times delay. Each puff loops every 42 ticks, offset by 13
				// per puff: for puff 0 at frame 10, t = 30 gives life of about 0.71, scale 1.64, a
				// rise of 107 and a drift of 21 toward its vent's side of x.
				double t = i * delay;
				for (int k = 0; k < n; k++) {
					int v = k / 3;
					double life = ((t + k * 13) % 42) / 42.0;
					double grow = 0.5 + 1.6 * life;
					double side = Math.signum(VENTS[v][0]) * 30 * life;
					// The op-0 row takes the vent position with height and f negated, matching how
					// the other effects give a centre.
					st[3 + 4 * k] = new int[] { 3 + 4 * k, (int) VENTS[v][0], (int) -VENTS[v][1],
							(int) -VENTS[v][2] };
					st[4 + 4 * k] = new int[] { 4 + 4 * k, sc(grow), sc(grow), sc(grow) };
					st[5 + 4 * k] = new int[] { 5 + 4 * k, (int) Math.round(side),
							(int) Math.round(-150 * life), 0 };
					// Fading as life squared keeps a puff visible for most of its cycle until it
					// nears its restart; the whole effect's fade-in and fade-out override that.
					st[6 + 4 * k] = new int[] { 6 + 4 * k,
							fade(120, Math.max(Math.max(life * life, 1 - in), out)), 0, 0 };
				}
				return st;
			}
		};

		// GFX_RECHARGE: rings and motes converging overhead, then a bright flash.
		FX[6] = new Fx(22, 2, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0;
				m.alphaGroup = 1;
				m.alpha = 80;
				// Both rings and the eight inward-pointing shards sit around height 480, which the
				// op-0 row's -480 cancels.
				groundRing(m, 260, 480, 10, YELLOW, 16);
				m.alpha = 120;
				groundRing(m, 300, 480, 16, GOLD, 16);
				m.particle = pidSpark + 1;
				for (int k = 0; k < 8; k++) {
					double a = Math.PI * 2 * k / 8;
					m.shard(p(Math.cos(a) * 300, 470, Math.sin(a) * 300),
							p(Math.cos(a) * 200, 490, Math.sin(a) * 200), 14, 4, WHITE,
							new double[] { 0, 1, 0 });
				}
				m.particle = 0;
				m.bone = 1;
				m.alpha = 40;
				blob(m, 0, 480, 40, 40, 0, WHITE);
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			@Override SkinList skin() {
				return skinOf(new int[] { 0, 3, 2, 3, 5 },
						new int[][] { {}, { 0 }, { 0 }, { 1 }, { 1 } });
			}

			@Override int[][] steps(int i, double u) {
				// conv shrinks the rings from 1.3 to the 0.05 floor by u = 0.6 while they turn 14
				// degrees per frame. The flash holds at 0.2 until u = 0.5, peaks at 2.4 at u =
				// 0.65 and returns to 0.2 at u = 1; fading takes the last quarter.
				double conv = Math.max(0.05, 1.3 - 1.25 * clamp01(u / 0.6));
				double flash = 0.2 + 2.2 * env(clamp01((u - 0.5) / 0.5), 0.3);
				return new int[][] {
						{ 0, 0, -480, 0 },
						{ 1, sc(conv), sc(1), sc(conv) },
						{ 2, 0, units(14 * i), 0 },
						{ 3, sc(flash), sc(flash), sc(flash) },
						{ 4, fade(40, (u - 0.75) / 0.25), 0, 0 } };
			}
		};

		// GFX_BOLT: a compact bright core with a spinning, pulsing trail of shards.
		FX[7] = new Fx(10, 2, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				// No alphaGroup is set and the skin has no op-5 row, so the bolt never fades; bone
				// 0 is the core and bone 1 the five-shard trail reaching back to f = -70.
				m.bone = 0;
				m.particle = pidEmber + 1;
				blob(m, 0, 0, 0, 24, 0, YELLOW);
				m.particle = 0;
				m.bone = 1;
				m.alpha = 50;
				for (int k = 0; k < 5; k++) {
					double a = Math.PI * 2 * k / 5;
					double x = Math.cos(a) * 20, h = Math.sin(a) * 20;
					m.particle = (k % 2 == 0) ? pidSpark + 1 : 0;
					m.shard(p(x, h, 14), p(x * 1.4, h * 1.4, -70), 16, 3, k % 2 == 0 ? ORANGE : RED,
							new double[] { 1, 0, 0 });
				}
				m.alpha = 0;
				m.particle = 0;
			}

			@Override SkinList skin() {
				return skinOf(new int[] { 0, 2, 3 }, new int[][] { {}, { 1 }, { 0 } });
			}

			@Override int[][] steps(int i, double u) {
				// Dividing by frames rather than frames - 1 lets the clip loop without a seam: 36
				// degrees a frame makes one turn over ten frames and the pulse completes two
				// cycles of plus or minus 20 percent. The spin goes in the last slot, not the
				// middle one used elsewhere.
				double pulse = 1 + 0.2 * Math.sin(Math.PI * 4 * i / frames);
				return new int[][] {
						{ 0, 0, 0, 0 },
						{ 1, 0, 0, units(36 * i) },
						{ 2, sc(pulse), sc(pulse), sc(pulse) } };
			}
		};

		// GFX_BOLT_HIT: a white flash inside an expanding orange burst.
		FX[8] = new Fx(12, 2, 128, 128) {
			@Override void mesh(InfernalOverlord.Mesh m) {
				m.bone = 0;
				m.alpha = 50;
				m.alphaGroup = 1;
				blob(m, 0, 80, 0, 30, 0, WHITE);
				m.bone = 1;
				m.alpha = 70;
				m.particle = pidSpark + 1;
				blob(m, 0, 80, 0, 44, 3, ORANGE);
				m.particle = 0;
				m.alpha = 0;
				m.alphaGroup = 0;
			}

			@Override SkinList skin() {
				return skinOf(new int[] { 0, 3, 3, 5 }, new int[][] { {}, { 0 }, { 1 }, { 1 } });
			}

			@Override int[][] steps(int i, double u) {
				// The white flash peaks at 1.5 at u = 0.2, the jittered orange burst grows from
				// 0.4 to 1.5 by u = 0.5, and fading starts at u = 0.3.
				double fl = 1.5 * env(u * 1.5, 0.30);
				double b = 0.4 + 1.1 * clamp01(u / 0.5);
				return new int[][] {
						{ 0, 0, -80, 0 },
						{ 1, sc(fl), sc(fl), sc(fl) },
						{ 2, sc(b), sc(b), sc(b) },
						{ 3, fade(50, (u - 0.3) / 0.7), 0, 0 } };
			}
		};

		// GFX_DEATH: smoke columns sinking, then a fireball bursting and throwing debris outward.
		FX[9] = new Fx(56, 2, 128, 128) {
			// smokes and bits size the skin and steps layouts; the mesh loop's bound of 6 must
			// match smokes.
			final int smokes = 6;
			final int bits = 10;

			@Override void mesh(InfernalOverlord.Mesh m) {
				// six smoke columns, each a stack of three blobs on its own bone
				for (int k = 0; k < 6; k++) {
					m.bone = k;
					m.alphaGroup = 1;
					m.alpha = 100;
					m.particle = (k % 2 == 0) ? pidSpark + 1 : 0;
					// Even k sit left and odd k right, paired at x 60, 100 and 140 with base
					// heights 520, 410 and 300; each column stacks blobs at its base and 70 and
					// 130 above it.
					double x = (k % 2 == 0 ? -1 : 1) * (60 + 40 * (k / 2));
					double h = 520 - 110 * (k / 2);
					blob(m, x, h, -20, 44, k + 2, SMOKE);
					blob(m, x * 1.1, h + 70, -10, 36, k + 9, STEAMDK);
					blob(m, x * 1.2, h + 130, 0, 28, k + 15, SMOKE);
				}
				m.particle = 0;
				// the fireball: three nested blobs
				m.bone = 6;
				m.alphaGroup = 2;
				m.alpha = 40;
				blob(m, 0, 120, 0, 80, 0, YELLOW);
				m.alpha = 90;
				m.particle = pidSpark + 1;
				blob(m, 0, 120, 0, 110, 5, ORANGE);
				m.alpha = 150;
				m.particle = pidEmber + 1;
				blob(m, 0, 140, 0, 140, 7, RED);
				m.particle = 0;
				m.alpha = 0;
				m.alphaGroup = 0;
				// debris fragments, one bone each
				m.alphaGroup = 3;
				for (int k = 0; k < bits; k++) {
					// Debris takes bones 7 to 16, after smoke bones 0 to 5 and fireball bone 6.
					m.bone = 7 + k;
					double a = Math.PI * 2 * k / bits;
					blob(m, Math.cos(a) * 40, 100, Math.sin(a) * 40, 12 + (k % 3) * 5, k + 20,
							k % 3 == 0 ? GOLD : METAL);
				}
				m.alphaGroup = 0;
			}

			@Override SkinList skin() {
				// Row layout: smoke translations 0 to 5, op-0 at 6, fireball scale at 7, debris
				// translations 8 to 17, and alpha rows 18, 19 and 20 for groups 1, 2 and 3, 21
				// rows in all.
				int n = smokes + 2 + bits + 3;
				int[] op = new int[n];
				int[][] g = new int[n][];
				for (int k = 0; k < smokes; k++) {
					op[k] = 1; g[k] = new int[] { k };
				}
				op[smokes] = 0; g[smokes] = new int[] {};
				op[smokes + 1] = 3; g[smokes + 1] = new int[] { smokes };
				for (int k = 0; k < bits; k++) {
					op[smokes + 2 + k] = 1; g[smokes + 2 + k] = new int[] { smokes + 1 + k };
				}
				op[n - 3] = 5; g[n - 3] = new int[] { 1 };
				op[n - 2] = 5; g[n - 2] = new int[] { 2 };
				op[n - 1] = 5; g[n - 1] = new int[] { 3 };
				return skinOf(op, g);
			}

			@Override int[][] steps(int i, double u) {
				int n = smokes + 2 + bits + 3;
				int[][] st = new int[n][];
				double t = i * delay;
				// t runs from 0 to 110 ticks; the boom starts at t = 76, frame 38, and reaches
				// only (110 - 76) / 36, about 0.94, by the last frame.
				double boom = clamp01((t - 76) / 36);
				for (int k = 0; k < smokes; k++) {
					// Each column's sink offset grows to 300, 230 or 160 over 90 ticks while 3t is
					// taken away; for k = 0 at t = 60, 200 - 180 gives 20.
					double sink = Math.min(1, t / 90) * (300 - 70 * (k / 2));
					st[k] = new int[] { k, 0, (int) Math.round(sink - 3 * t), 0 };
				}
				// Before the boom the fireball sits at sc(0.01) = 1; at t = 110 it scales 0.4 +
				// 1.6 * sqrt(0.94), about 1.96.
				double fb = boom <= 0 ? 0.01 : 0.4 + 1.6 * Math.sqrt(boom);
				st[smokes] = new int[] { smokes, 0, -130, 0 };
				st[smokes + 1] = new int[] { smokes + 1, sc(fb), sc(fb), sc(fb) };
				for (int k = 0; k < bits; k++) {
					double a = Math.PI * 2 * k / bits;
					double tt = Math.max(0, t - 76);
					// Debris follows a parabola from the boom, floored at -90: for k = 0 at tt =
					// 34, 340 - 462.4 is floored to -90 while it has moved 170 outward.
					double h = Math.max(-90, (10 + (k % 4) * 3) * tt - 0.4 * tt * tt);
					double out = (5 + (k % 3)) * tt;
					st[smokes + 2 + k] = new int[] { smokes + 2 + k, (int) Math.round(Math.cos(a) * out),
							(int) Math.round(-h),
							(int) Math.round(-Math.sin(a) * out) };
				}
				// Smoke fades in over 10 ticks and out between 70 and 100; the fireball is fully
				// faded before the boom, clear until boom 0.45 and fades after; debris takes
				// fade(0, 1) = 32 before the boom and 0 after.
				st[n - 3] = new int[] { n - 3,
						fade(110, Math.max(1 - clamp01(t / 10), clamp01((t - 70) / 30))), 0, 0 };
				st[n - 2] = new int[] { n - 2, fade(40, boom <= 0 ? 1 : clamp01((boom - 0.45) / 0.55)), 0, 0 };
				st[n - 1] = new int[] { n - 1, fade(0, boom <= 0 ? 1 : 0), 0, 0 };
				return st;
			}
		};
	}

	// ---- steam vent positions for the overheat effect ----

	private static final double[][] VENTS = {
			{ -150, 450, 20 }, { 150, 450, 20 }, { -60, 470, -40 }, { 60, 470, -40 },
			{ -90, 250, -20 }, { 90, 250, -20 } };

	/** Puffs in flight from each vent at once. */
	private static final int PUFFS = 3;

	// ---- custom particle definitions: soft glows drifting upward ----

	private static int pidSpark = -1;
	private static int pidEmber = -1;
	private static int pidSteam = -1;
	private static int pidHeat = -1;

	private static ParticleDefinition glow(int life, float size, float endSize, float alpha, int vy,
			int... colours) {
		// Velocity is constant and vertical with no gravity, and colours[0] doubles as the start
		// colour, so at least one colour must be passed.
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

	private static void registerParticles() {
		// pidSpark stays -1 until the first call, so later calls return at once and never append a
		// second set.
		if (pidSpark >= 0) {
			return;
		}
		ParticleDefinition[] old = ParticleDefinition.cache;
		// The four definitions go after the existing entries: with a cache of 40 the ids are 40 to
		// 43, and meshes store 41 to 44.
		ParticleDefinition[] grown = java.util.Arrays.copyOf(old, old.length + 4);
		pidSpark = old.length;
		pidEmber = old.length + 1;
		pidSteam = old.length + 2;
		pidHeat = old.length + 3;
		// a bright spark cooling as it climbs
		grown[pidSpark] = glow(16, 0.9f, 0.2f, 0.8f, -4, 0xFFFFE0, 0xFFC040, 0xFF6010, 0x401004);
		// slow, long-lived embers
		grown[pidEmber] = glow(34, 0.8f, 0.3f, 0.6f, -1, 0xFFE080, 0xFF8020, 0xB02808, 0x300804);
		// steam rising and swelling
		grown[pidSteam] = glow(30, 3.0f, 4.0f, 0.18f, -3, 0xF0F0F0, 0xC8C8C8, 0x808080);
		// heat glow climbing above the heat shards
		grown[pidHeat] = glow(22, 1.6f, 0.6f, 0.45f, -2, 0xFF6040, 0xE02010, 0x600804);
		// The grown array replaces the cache only after all four slots are filled.
		ParticleDefinition.cache = grown;
	}

	// ---- registration ----

	static final class Clips {
		/**
		 * frames[e][i] holds the packed id of frame i of effect e, written by appendFrames.
		 */
		int[][] frames = new int[GFX_COUNT][];
	}

	/**
	 * Registers the particles, builds every frame of every effect into {@code all} and registers each
	 * effect's model. Returns the clip table for {@link #registerAnimations}.
	 */
	static Clips appendFrames(List<FrameReader> all, int file) {
		// Runs before the model suppliers are installed because they read the pid fields when they
		// build; with the fields still at -1, pidSpark + 1 would be 0 and no part would emit
		// particles.
		registerParticles();
		Clips c = new Clips();
		for (int e = 0; e < GFX_COUNT; e++) {
			Fx fx = FX[e];
			SkinList sl = fx.skin();
			c.frames[e] = new int[fx.frames];
			for (int i = 0; i < fx.frames; i++) {
				// u = i / (frames - 1) runs from 0 on the first frame to 1 on the last, so each
				// effect needs at least two frames.
				int[][] st = fx.steps(i, (double) i / (fx.frames - 1));
				int m = st.length;
				int[] lab = new int[m], x = new int[m], y = new int[m], z = new int[m];
				for (int k = 0; k < m; k++) {
					lab[k] = st[k][0];
					x[k] = st[k][1];
					y[k] = st[k][2];
					z[k] = st[k][3];
				}
				// The high bits hold file and the low 16 bits the frame's index in all before it
				// is added: file 7 with 300 frames already listed gives 458752 + 300 = 459052.
				c.frames[e][i] = (file << 16) | all.size();
				all.add(FrameReader.createSynthetic(sl, lab, x, y, z, fx.delay));
			}
		}
		for (int e = 0; e < GFX_COUNT; e++) {
			// A fresh final copy of e gives each lambda its own captured index.
			final int idx = e;
			Model.customModels.put(FIRST_MODEL + e, () -> {
				// Each call builds a new Mesh from scratch, so the model uses the pid values
				// current at that time.
				InfernalOverlord.Mesh m = new InfernalOverlord.Mesh();
				FX[idx].mesh(m);
				return InfernalOverlord.build(m);
			});
		}
		return c;
	}

	static boolean registerAnimations(Clips c) {
		// The &= keeps registering every effect after a failure and returns false if any
		// registration failed.
		boolean ok = true;
		for (int e = 0; e < GFX_COUNT; e++) {
			int[] delays = new int[c.frames[e].length];
			java.util.Arrays.fill(delays, FX[e].delay);
			ok &= Animation.registerCustom(FIRST_ANIM + e, c.frames[e], delays, -1, 5);
		}
		return ok;
	}

	static void registerSpotAnims() {
		// Each effect is copied from spot animation 0 and pointed at its own model and animation.
		if (SpotAnim.cache == null || SpotAnim.cache[0] == null) {
			return;
		}
		if (SpotAnim.cache.length < FIRST_GFX + GFX_COUNT) {
			// Grows the cache to hold ids up to 3089, keeping the existing entries.
			SpotAnim.cache = java.util.Arrays.copyOf(SpotAnim.cache, FIRST_GFX + GFX_COUNT);
		}
		for (int e = 0; e < GFX_COUNT; e++) {
			SpotAnim g = SpotAnim.cache[0].copy(FIRST_GFX + e);
			// Clearing recolours keeps the authored palette; model, animation and sizes all follow
			// the same index e.
			g.removeRecolors();
			g.setModelId(FIRST_MODEL + e);
			g.setAnimation(FIRST_ANIM + e);
			g.setSizeXY(FX[e].sizeXY);
			g.setSizeZ(FX[e].sizeZ);
			g.rotation = 0;
			g.shadow = 70;
			// no added lightness: every colour here is authored
			g.lightness = 0;
			g.cache();
		}
		// Set only after all ten spot animations are cached.
		spotAnimsRegistered = true;
	}
	static boolean spotAnimsRegistered;
}
