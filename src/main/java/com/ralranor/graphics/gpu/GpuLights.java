/*
 * Builds the lighting inputs a shader reads each frame: an ambient tint, a sun direction and
 * colour, a sky colour, and up to MAX_LIGHTS point lights packed as view-space arrays. The
 * constructor loads JSON resources that map object names, name words and ids, and NPC ids, to
 * light templates, plus rectangular areas that override the time of day, tint and sky. Each frame,
 * update picks the player's area, derives ambient, sun and sky from a time preset, and rescans the
 * world's objects only when the world, terrain version or plane changes. It then adds NPC, test
 * and effect lights, sorts them nearest first and packs the visible ones. objectSource caches its
 * answer per id and passes the object's name back through the lastName field, so the add methods
 * must read lastName right after calling it.
 */
package com.ralranor.graphics.gpu;

import com.ralranor.client.Client;
import com.ralranor.client.plugins.hd.HdSettings;
import com.ralranor.entity.Entity;
import com.ralranor.entity.NPC;
import com.ralranor.entity.Projectile;
import com.ralranor.entity.definitions.ObjectDef;
import com.ralranor.graphics.Rasterizer;
import com.ralranor.graphics.animation.SpotAnim;
import com.ralranor.graphics.animation.StillGraphic;
import com.ralranor.graphics.model.Model;
import com.ralranor.util.Deque;
import com.ralranor.world.GroundDecoration;
import com.ralranor.world.InteractableObject;
import com.ralranor.world.ObjectOnTile;
import com.ralranor.world.Tile;
import com.ralranor.world.WallDecoration;
import com.ralranor.world.WallObject;
import com.ralranor.world.WorldController;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Point lights for the shader: glowing objects, NPCs and spell effects pour
 * light into their surroundings, and areas can tint or brighten the world.
 */
final class GpuLights
{
	/**
	 * A world-space point light: x and y are horizontal, height is vertical, and r, g and b
	 * already include the strength from its template.
	 */
	private static final class Light
	{
		final float x;
		final float height;

		final float y;
		final float radius;  // how far the light carries, in world units
		final float r, g, b; // colour and intensity
		String name = "";    // what it shines from, for the debug dump
		Light(float x, float height, float y, float radius, float r, float g, float b)
		{
			this.x = x;
			this.height = height;
			this.y = y;
			this.radius = radius;
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}

	/**
	 * A light template read from JSON; the constructor unpacks 0xRRGGBB into channels scaled by
	 * strength, so 0xff8000 at strength 2 gives r 2.0, g about 1.0 and b 0.
	 */
	private static final class Source
	{
		final float r, g, b;
		final float radius, height;
		Source(int rgb, float strength, float radius, float height)
		{
			this.r = ((rgb >> 16) & 0xff) / 255f * strength;
			this.g = ((rgb >> 8) & 0xff) / 255f * strength;
			this.b = (rgb & 0xff) / 255f * strength;
			this.radius = radius;
			this.height = height;
		}
	}

	/**
	 * A rectangle in world tile coordinates, inclusive on all four edges, matched against the
	 * player's position in update.
	 */
	private static final class Area
	{
		final int x1, y1, x2, y2;
		final String time;        // day, evening, night, cave, or cycle
		final int ambient;        // tint, multiplies the light
		final int sky;            // -1 to follow the base sky
		final String group;       // areas sharing one blend light together
		Area(int x1, int y1, int x2, int y2, String time, int ambient, int sky, String group)
		{
			this.group = group;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.time = time;
			this.ambient = ambient;
			this.sky = sky;
		}
	}

	static final int MAX_LIGHTS = 32;     // shader array size

	/**
	 * Sentinel for "no light", compared by identity; objectCache stores it for misses so each id
	 * is resolved once.
	 */
	private static final Source NONE = new Source(0, 0, 0, 0);
	/**
	 * Red, green and blue multipliers; update sets all three to 1 when lighting is off.
	 */
	final float[] ambient = new float[3];
	final float[] sunDirection = new float[3];   // view space
	final float[] sunColour = new float[3];
	/**
	 * Four floats per light: view-space x, vertical, depth, then radius; only the first lightCount
	 * slots are filled for the current frame.
	 */
	final float[] lightPositions = new float[MAX_LIGHTS * 4]; // xyz, radius
	/**
	 * Three floats per light, already multiplied by the time preset's point-light scale and the
	 * brightness setting.
	 */
	final float[] lightColours = new float[MAX_LIGHTS * 3];
	int lightCount;
	int skyColour;                 // rgb
	boolean enabled;               // when off, ambient is full white and there are no lights
	/**
	 * Keys are lower-cased at load; objectSource tries a whole cleaned name here before trying its
	 * words in objectWords.
	 */
	private final Map<String, Source> objectNames = new HashMap<>();
	private final Map<String, Source> objectWords = new HashMap<>();
	/**
	 * Ids are checked before any name lookup, so an id entry wins over a matching name.
	 */
	private final Map<Integer, Source> objectIds = new HashMap<>();
	private final Map<Integer, Source> npcIds = new HashMap<>();
	private final List<Area> areas = new ArrayList<>();
	private boolean graphicsGlow = true;   // spell and effect graphics
	private float graphicsRadius = 460;
	private float graphicsStrength = 1.1f;
	/**
	 * Per object id result, NONE included; never cleared, so JSON edits need a new instance.
	 */
	private final Map<Integer, Source> objectCache = new HashMap<>();
	/**
	 * The name seen for each id, used only by the name dump in scanObjects.
	 */
	private final Map<Integer, String> lastNames = new HashMap<>();
	/**
	 * Camera position from the last update, read by describe.
	 */
	private int debugCamX, debugCamY, debugCamZ;
	/**
	 * Per SpotAnim id glow colour, or -1 when the effect does not glow.
	 */
	private final Map<Integer, Integer> glowCache = new HashMap<>();
	/**
	 * Rebuilt only by scanObjects; frameLights copies it every frame and then adds the moving
	 * lights.
	 */
	private final List<Light> staticLights = new ArrayList<>();
	private final List<Light> frameLights = new ArrayList<>();
	/**
	 * These three record what staticLights was built for; -1 and null force a scan on the first
	 * update.
	 */
	private int builtVersion = -1;
	private int builtPlane = -1;
	private WorldController builtFor;
	/**
	 * Limits the forced rescan for the name dump to once.
	 */
	private boolean dumped;

	GpuLights()
	{
		load();
	}

	/**
	 * Fills the lookup maps and the area list; for duplicate keys the later entry replaces the
	 * earlier, and a missing file leaves its section empty.
	 */
	private void load()
	{
		JsonObject lights = read("/hd/lights.json");
		if (lights != null)
		{
			for (JsonElement e : array(lights, "objects"))
			{
				JsonObject o = e.getAsJsonObject();
				Source source = source(o);
				for (JsonElement n : array(o, "names"))
				{
					objectNames.put(n.getAsString().toLowerCase(Locale.ROOT), source);
				}
				for (JsonElement w : array(o, "words"))
				{
					objectWords.put(w.getAsString().toLowerCase(Locale.ROOT), source);
				}
				for (JsonElement id : array(o, "ids"))
				{
					objectIds.put(id.getAsInt(), source);
				}
			}
			for (JsonElement e : array(lights, "npcs"))
			{
				JsonObject o = e.getAsJsonObject();
				Source source = source(o);
				for (JsonElement id : array(o, "ids"))
				{
					npcIds.put(id.getAsInt(), source);
				}
			}
			if (lights.has("graphics"))
			{
				JsonObject g = lights.getAsJsonObject("graphics");
				// Effect glow stays on unless "enabled" is present and false.
				graphicsGlow = !g.has("enabled") || g.get("enabled").getAsBoolean();
				graphicsRadius = number(g, "radius", graphicsRadius);
				graphicsStrength = number(g, "strength", graphicsStrength);
			}
		}

		JsonObject environments = read("/hd/environments.json");
		if (environments != null)
		{
			for (JsonElement e : array(environments, "areas"))
			{
				JsonObject a = e.getAsJsonObject();
				// x1, y1, x2 and y2 are required; time is lower-cased, ambient defaults to white
				// and sky to -1, meaning follow the base sky.
				areas.add(new Area(a.get("x1").getAsInt(), a.get("y1").getAsInt(),
					a.get("x2").getAsInt(), a.get("y2").getAsInt(),
					a.has("time") ? a.get("time").getAsString().toLowerCase(Locale.ROOT) : null,
					a.has("ambient") ? colour(a.get("ambient").getAsString()) : 0xffffff,
					a.has("sky") ? colour(a.get("sky").getAsString()) : -1,
					a.has("group") ? a.get("group").getAsString() : null));
			}
		}

		System.out.println("[GPU] Lights: " + objectNames.size() + " names, "
			+ objectWords.size() + " words, " + objectIds.size() + " object ids, "
			+ npcIds.size() + " NPC ids, " + areas.size() + " areas");
	}

	/**
	 * Returns null for a missing resource or any read or parse failure, including a top level that
	 * is not an object, after printing why, so the caller just loads fewer lights.
	 */
	private static JsonObject read(String resource)
	{
		try (InputStream in = GpuLights.class.getResourceAsStream(resource))
		{
			if (in == null)
			{
				System.err.println("[GPU] Missing " + resource + "; no lights from it");
				return null;
			}

			return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		catch (Exception e)
		{
			System.err.println("[GPU] Could not read " + resource + ": " + e);
			return null;
		}
	}

	/**
	 * An absent key yields an empty array, so the loops in load skip it.
	 */
	private static Iterable<JsonElement> array(JsonObject o, String key)
	{
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	/**
	 * "colour" is required; strength defaults to 1, radius to 512 and height to 100.
	 */
	private static Source source(JsonObject o)
	{
		return new Source(colour(o.get("colour").getAsString()),
			number(o, "strength", 1),
			number(o, "radius", 512),
			number(o, "height", 100));
	}

	private static float number(JsonObject o, String key, float fallback)
	{
		return o.has(key) ? o.get(key).getAsFloat() : fallback;
	}

	/**
	 * Accepts the hex with or without a leading '#', so "#ff8000" and "ff8000" both give 0xff8000.
	 */
	private static int colour(String hex)
	{
		return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
	}

	/**
	 * Called once per frame; sets every public array and field the shader reads, and the early
	 * returns still leave ambient, sun and sky valid.
	 */
	void update(WorldController world, int plane, int camX, int camY, int camZ,
		int yaw, int pitch, int viewDistance, int playerWorldX, int playerWorldY,
		int baseSky)
	{
		// The setting is read every frame, so toggling it takes effect on the next call.
		enabled = HdSettings.lighting;
		if (!enabled)
		{
			ambient[0] = ambient[1] = ambient[2] = 1;
			sunColour[0] = sunColour[1] = sunColour[2] = 0;
			lightCount = 0;
			skyColour = baseSky;
			return;
		}

		// The first area in file order that contains the player wins, so earlier entries take
		// priority where areas overlap.
		Area area = null;
		for (Area a : areas)
		{
			if (playerWorldX >= a.x1 && playerWorldX <= a.x2
				&& playerWorldY >= a.y1 && playerWorldY <= a.y2)
			{
				area = a;
				break;
			}
		}

		// The area's own time overrides the global setting; an unknown or null value ends up as
		// the day preset.
		float[] time = timeOfDay(area != null && area.time != null ? area.time : HdSettings.timeOfDay);
		// The setting is a percentage scaled to at most 0.6 at 100.
		float sun = HdSettings.sunStrength / 100f * 0.6f;

		int tint = area != null ? area.ambient : 0xffffff;
		// Preset times tint per channel; the night red 0.34 under a 0x808080 tint gives about
		// 0.171.
		ambient[0] = time[0] * ((tint >> 16) & 0xff) / 255f;
		ambient[1] = time[1] * ((tint >> 8) & 0xff) / 255f;
		ambient[2] = time[2] * (tint & 0xff) / 255f;
		sunColour[0] = time[3] * sun;
		sunColour[1] = time[4] * sun;
		sunColour[2] = time[5] * sun;
		// Day has a point-light scale of 0.35, so at 100% brightness lamps shine at a third of
		// their night strength.
		float lightScale = time[9] * HdSettings.lightBrightness / 100f;
		// an area may fix its own sky; otherwise the base sky darkens toward night
		skyColour = (area != null && area.sky != -1) ? area.sky : skyFor(baseSky, time[10]);
		// Must run after ambient and skyColour are set, because it reads them as the values to
		// ease toward.
		blendWithinGroup(area != null ? area.group : null);

		// the sun is described in the game's own world space, but here the
		// camera turns the scene and not the other way round, so that vector has
		// to be turned along with all the lights or the sun stays bolted to the
		// world
		float sy = Model.SINE[yaw] / 65536f, cy = Model.COSINE[yaw] / 65536f;
		// The sine and cosine tables are fixed point with 65536 as one, and yaw and pitch index
		// them directly.
		float sp = Model.SINE[pitch] / 65536f, cp = Model.COSINE[pitch] / 65536f;
		float dx = time[6], dh = time[7], dy = time[8];
		// The preset directions are not unit length, so they are normalised before rotating.
		float len = (float) Math.sqrt(dx * dx + dh * dh + dy * dy);
		dx /= len;
		dh /= len;
		dy /= len;
		// The sun gets the same yaw-then-pitch rotation as the point lights further down, so both
		// end up in one view space.
		float rx = dy * sy + dx * cy;
		float rz = dy * cy - dx * sy;
		sunDirection[0] = rx;
		sunDirection[1] = dh * cp - rz * sp;
		sunDirection[2] = dh * sp + rz * cp;

		// Reset before the early return, so with point lights off or a zero scale the shader gets
		// no lights but still gets ambient and sun.
		lightCount = 0;
		debugCamX = camX;
		debugCamY = camY;
		debugCamZ = camZ;
		if (!HdSettings.pointLights || lightScale <= 0)
		{
			return;
		}

		// force one rescan so the names seen so far get dumped
		if (dumpNames && builtFor != null && lastNames.size() > 0 && !dumped)
		{
			builtVersion = -1;
			dumped = true;
		}
		
		// A rescan happens only when the world, its terrain version or the plane changes;
		// everything else reuses staticLights.
		if (world != builtFor || WorldController.terrainVersion != builtVersion || plane != builtPlane)
		{
			builtFor = world;
			builtVersion = WorldController.terrainVersion;
			builtPlane = plane;
			scanObjects(world, plane);
		}

		// Static lights are copied in first, then NPC, test and effect lights are appended fresh
		// each frame.
		frameLights.clear();
		frameLights.addAll(staticLights);
		addNpcLights();
		if (testLight && Client.myPlayer != null)
		{
			int px = Client.myPlayer.x, py = Client.myPlayer.y;
			// Placed 120 above the ground under the player, offset the same way source heights
			// are, with a fixed radius of 600.
			frameLights.add(new Light(px, Client.instance.groundHeight(px, py) - 120,
				py, 600, 1.3f, 0.75f, 0.35f));
		}

		if (graphicsGlow && HdSettings.spellGlow)
		{
			addGraphicLights();
		}

		int count = 0;
		// View distance is in tiles of 128 world units.
		float reach = viewDistance * 128f;
		// Sorting by horizontal distance means the MAX_LIGHTS cap keeps the nearest lights; height
		// plays no part in the order.
		frameLights.sort((a, b) -> Float.compare(distance2(a, camX, camY), distance2(b, camX, camY)));
		for (Light light : frameLights)
		{
			if (count == MAX_LIGHTS)
			{
				break;
			}

			float lx = light.x - camX, ly = light.y - camY, lh = light.height - camZ;
			// A square test per axis: a light is dropped only when it is farther than the view
			// reach plus its own radius along x or y.
			if (Math.abs(lx) > reach + light.radius || Math.abs(ly) > reach + light.radius)
			{
				continue;
			}

			float vx = ly * sy + lx * cy;
			float vz = ly * cy - lx * sy;
			float vy = lh * cp - vz * sp;
			float vd = lh * sp + vz * cp;
			// Lights more than their radius behind the camera plane are skipped, and skipped
			// lights do not use up a slot, since count only grows after the checks.
			if (vd < -light.radius)
			{
				continue;
			}

			int i = count++;
			lightPositions[i * 4] = vx;
			lightPositions[i * 4 + 1] = vy;
			lightPositions[i * 4 + 2] = vd;
			lightPositions[i * 4 + 3] = light.radius;
			lightColours[i * 3] = light.r * lightScale;
			lightColours[i * 3 + 1] = light.g * lightScale;
			lightColours[i * 3 + 2] = light.b * lightScale;
		}
		lightCount = count;
	}

	/**
	 * Squared horizontal distance, enough for ordering without a square root.
	 */
	private static float distance2(Light l, int camX, int camY)
	{
		float dx = l.x - camX, dy = l.y - camY;
		return dx * dx + dy * dy;
	}

	/**
	 * Returns one of the shared preset arrays or a freshly mixed copy; callers only read it.
	 */
	private static float[] timeOfDay(String time)
	{
		String t = time == null ? "day" : time.toLowerCase(Locale.ROOT);
		if (t.equals("cycle"))
		{
			// The cycle lasts one hour of wall-clock time: 27 minutes of day, 3 minutes easing to
			// evening and 3 on to night, 21 minutes of night, then 3 back to evening and 3 back to
			// day; at phase 0.475 this returns DAY and EVENING half mixed.
			double phase = System.currentTimeMillis() % 3_600_000L / 3_600_000.0;
			if (phase < 0.45)
				return DAY;
			if (phase < 0.50)
				return mix(DAY, EVENING, (float) ((phase - 0.45) / 0.05));
			if (phase < 0.55)
				return mix(EVENING, NIGHT, (float) ((phase - 0.50) / 0.05));
			if (phase < 0.90)
				return NIGHT;
			if (phase < 0.95)
				return mix(NIGHT, EVENING, (float) ((phase - 0.90) / 0.05));
			return mix(EVENING, DAY, (float) ((phase - 0.95) / 0.05));
		}
		return t.equals("night") ? NIGHT : t.equals("evening") ? EVENING : t.equals("cave") ? CAVE : DAY;
	}

	// {ambient r,g,b, sun r,g,b, sun direction x,h,y, point light scale, night sky blend}
	private static final float[] DAY = {1.00f, 1.00f, 1.00f, 1.00f, 0.95f, 0.85f, 0.45f, -0.80f, 0.40f, 0.35f, 0.0f};
	private static final float[] EVENING = {0.80f, 0.68f, 0.60f, 1.00f, 0.60f, 0.35f, -0.85f, -0.30f, 0.20f, 0.75f, 0.45f};
	private static final float[] NIGHT = {0.34f, 0.38f, 0.52f, 0.35f, 0.45f, 0.70f, 0.30f, -0.90f, -0.30f, 1.00f, 1.00f};
	/**
	 * Cave has no sun colour, so only ambient and point lights light the scene there.
	 */
	private static final float[] CAVE = {0.62f, 0.62f, 0.62f, 0.00f, 0.00f, 0.00f, 0, -1.0f, 0.001f, 1.00f, 1.00f};
	/**
	 * Carries over between frames and starts at zero, then tracks the target whenever no group is
	 * active.
	 */
	private final float[] blended = new float[6];   // ambient rgb, sky rgb
	private String blendGroup;
	private long blendTime;

	/**
	 * Within a group of areas, the ambient and sky colours ease toward their
	 * new values over time instead of switching at once; outside a group they
	 * apply directly.
	 */
	private void blendWithinGroup(String group)
	{
		float[] target = {ambient[0], ambient[1], ambient[2],
			(skyColour >> 16) & 0xff, (skyColour >> 8) & 0xff, skyColour & 0xff};
		long now = System.nanoTime();
		// k is 1 when there is no group or the group changed, so blending only happens while
		// moving between areas of one group; with 0.1 s between calls k is about 0.22, and over
		// one second about 92% of the gap closes.
		float k = group == null || !group.equals(blendGroup) ? 1
			: 1 - (float) Math.exp(-((now - blendTime) / 1e9) * 2.5);
		// Time and group are stored on every call, so leaving a group and re-entering it starts a
		// fresh jump rather than a blend.
		blendTime = now;
		blendGroup = group;
		for (int i = 0; i < 6; i++)
		{
			blended[i] += (target[i] - blended[i]) * k;
		}
		// Outside a group the blended values only track and the direct values stand.
		if (group != null)
		{
			System.arraycopy(blended, 0, ambient, 0, 3);
			// The blended channels are truncated back to whole bytes to rebuild the sky colour.
			skyColour = ((int) blended[3] << 16) | ((int) blended[4] << 8) | (int) blended[5];
		}
	}

	/**
	 * Linear blend per element: t 0 returns a copy of a and t 1 a copy of b.
	 */
	private static float[] mix(float[] a, float[] b, float t)
	{
		float[] out = new float[a.length];
		for (int i = 0; i < a.length; i++)
		{
			out[i] = a[i] + (b[i] - a[i]) * t;
		}
		return out;
	}

	/** Darkens the base sky toward a night blue by the given amount. */
	private static int skyFor(int base, float night)
	{
		if (night <= 0)
		{
			return base;
		}

		int nr = 0x0b, ng = 0x12, nb = 0x22;
		int r = (int) (((base >> 16) & 0xff) + (nr - ((base >> 16) & 0xff)) * night);
		int g = (int) (((base >> 8) & 0xff) + (ng - ((base >> 8) & 0xff)) * night);
		int b = (int) ((base & 0xff) + (nb - (base & 0xff)) * night);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Walks every tile from the current level up, skipping tiles whose logic height is above the
	 * plane, and rebuilds staticLights from every lit object found.
	 */
	private void scanObjects(WorldController world, int plane)
	{
		staticLights.clear();
		Tile[][][] tiles = world.tileArray;
		Set<Long> seen = new HashSet<>();
		for (int z = world.currentLevel(); z < world.zMapSize(); z++)
		{
			for (int x = 0; x < world.xMapSize(); x++)
			{
				for (int y = 0; y < world.yMapSize(); y++)
				{
					Tile tile = tiles[z][x][y];
					if (tile == null || tile.logicHeight > plane)
					{
						continue;
					}

					for (int i = 0; i < tile.entityCount; i++)
					{
						InteractableObject o = tile.interactableObjects[i];
						// The uid is widened to long before shifting, so the key keeps all its
						// bits and holds both the uid and the level.
						if (o != null && seen.add((long) o.uid << 2 | z)) // large objects sit on several tiles; count each once
						{
							addObject(o.interactiveObjUID, o.worldX, o.worldY, o.worldZ);
						}
					}
					
					// Wall decorations, ground decorations and wall objects belong to a single
					// tile, so they are added without the seen check.
					WallDecoration d = tile.wallDecoration;
					if (d != null)
					{
						addWallDecoration(d);
					}
					GroundDecoration g = tile.groundDecoration;
					if (g != null)
					{
						addObject(g.groundDecorUID, g.xPos, g.yPos, g.zPos);
					}
					WallObject w = tile.wallObject;
					if (w != null)
					{
						addObject(w.wallObjUID, w.xPos, w.yPos, w.zPos);
					}
				}
			}
		}
		System.out.println("[GPU] " + staticLights.size() + " object lights in this area");
		if (dumpNames)
		{
			// A TreeMap sorts the dump by name; entries with no name are left out and 1 marks ids
			// whose cached source is not NONE.
			Map<String, Integer> names = new TreeMap<>();
			for (Map.Entry<Integer, String> e : lastNames.entrySet())
			{
				if (e.getValue() != null && !e.getValue().equals("null"))
				{
					names.put(e.getValue() + " (" + e.getKey() + ")",
						objectCache.get(e.getKey()) == NONE ? 0 : 1);
				}
			}
			System.out.println("[GPU] object names seen (1 = lit): " + names);
		}
		
	}

	/**
	 * Wall decorations are moved from their tile position by the centre of their model, averaged
	 * over anIntArray1627 and anIntArray1629 for anInt1626 vertices, turned by the decoration's
	 * rotation.
	 */
	private void addWallDecoration(WallDecoration d)
	{
		Source source = objectSource(d.wallDecorUID);
		if (source == NONE)
		{
			return;
		}

		float x = d.xPos, y = d.yPos;
		Model m = d.node instanceof Model ? (Model) d.node
			: d.node instanceof ObjectOnTile ? ((ObjectOnTile) d.node).getRotatedModel() : null;
		if (m != null && m.anInt1626 > 0 && m.anIntArray1627 != null)
		{
			double cx = 0, cz = 0; // centre of the model's vertices
			for (int v = 0; v < m.anInt1626; v++)
			{
				cx += m.anIntArray1627[v];
				cz += m.anIntArray1629[v];
			}
			cx /= m.anInt1626;
			cz /= m.anInt1626;

			// turn the offset by the decoration's rotation
			int rotation = d.rotation & 0x7ff;
			double sin = Model.SINE[rotation] / 65536d;
			double cos = Model.COSINE[rotation] / 65536d;
			double ox = cz * sin + cx * cos;
			double oy = cz * cos - cx * sin;

			x += (float) ox;
			y += (float) oy;
		}
		Light light = new Light(x, d.zPos - source.height, y,
			source.radius, source.r, source.g, source.b);
		// lastName was set by the objectSource call at the top of this method, which is why
		// nothing runs between them.
		light.name = d.wallDecorUID + " " + lastName;
		staticLights.add(light);
	}

	/**
	 * Places the light at the object's own position, raised by the template height, with no model
	 * offset.
	 */
	private void addObject(int id, int x, int y, int height)
	{
		Source source = objectSource(id);
		if (source != NONE)
		{
			Light light = new Light(x, height - source.height, y,
				source.radius, source.r, source.g, source.b);
			light.name = id + " " + lastName;
			staticLights.add(light);
		}
	}

	/**
	 * Set by objectSource as a side result and valid only right after that call; a cached miss
	 * leaves it null.
	 */
	private String lastName;

	/**
	 * Order of lookup: the cache, the id map, the whole cleaned name, then each word of the name
	 * in turn; a name like "<b>Wall torch</b>" becomes "wall torch", and if that is not listed,
	 * the first of "wall" or "torch" found in objectWords is used.
	 */
	private Source objectSource(int id)
	{
		Source cached = objectCache.get(id);
		if (cached != null)
		{
			lastName = cached == NONE ? null : lastNames.get(id);
			return cached;
		}

		Source source = objectIds.get(id);
		if (source == null)
		{
			String name = null;
			try
			{
				ObjectDef def = ObjectDef.forID(id);
				name = def == null ? null : def.name;
			}
			catch (RuntimeException ignored)
			{ // treat as unnamed
			}
			lastName = name;
			// try the whole name first, then each of its words
			if (name != null)
			{
				// Tags in angle brackets are removed before matching, and the split on non-letters
				// drops digits and punctuation.
				String lower = name.toLowerCase(Locale.ROOT).replaceAll("<[^>]*>", "").trim();
				source = objectNames.get(lower);
				if (source == null)
				{
					for (String word : lower.split("[^a-z]+"))
					{
						source = objectWords.get(word);
						if (source != null)
						{
							break;
						}
					}
				}
			}
		}

		if (source == null)
		{
			source = NONE;
		}

		objectCache.put(id, source);
		lastNames.put(id, lastName);
		return source;
	}

	/**
	 * NPC lights are looked up by definition id each frame and sit above the ground height at the
	 * NPC's position.
	 */
	private void addNpcLights()
	{
		if (npcIds.isEmpty())
		{
			return;
		}

		Client client = Client.instance;
		for (int n = 0; n < client.getLocalNpcCount(); n++)
		{
			NPC npc = client.getNpc(client.getLocalNpcIndex(n));
			if (npc != null && npc.desc != null)
			{
				Source source = npcIds.get(npc.desc.id);
				if (source != null)
				{
					int ground = client.groundHeight(npc.x, npc.y);
					frameLights.add(new Light(npc.x, ground - source.height, npc.y,
						source.radius, source.r, source.g, source.b));
				}
			}
		}
	}

	/**
	 * Lights from the effects playing right now: projectiles always, the attached
	 * graphic on a character while it lasts, and the ones the game parks on the
	 * ground.
	 */
	private void addGraphicLights()
	{
		Client client = Client.instance;
		Deque projectiles = client.projectiles();
		for (Projectile p = (Projectile) projectiles.getFront(); p != null; p = (Projectile) projectiles.getNext())
		{
			int glow = glow(p.getGfx());
			if (glow != -1)
			{
				// A projectile's Z position is passed as the light's height, with its X and Y as
				// the horizontal position.
				glowLight((float) p.currentPositionX, (float) p.currentPositionZ,
					(float) p.currentPositionY, glow);
			}
		}

		// The local player is checked first, then every entry in the local player and NPC lists.
		entityGlow(Client.myPlayer);
		for (int n = 0; n < client.getLocalPlayerCount(); n++)
		{
			entityGlow(client.getLocalPlayer(n));
		}
		for (int n = 0; n < client.getLocalNpcCount(); n++)
		{
			entityGlow(client.getNpc(client.getLocalNpcIndex(n)));
		}
		Deque graphics = client.stillGraphics();
		for (StillGraphic g = (StillGraphic) graphics.getFront(); g != null; g = (StillGraphic) graphics.getNext())
		{
			int glow = glow(g.getGfx());
			if (glow != -1)
			{
				// Ground effects are raised 60 above their draw height.
				glowLight(g.xTile, g.drawHeight - 60, g.yTile, glow);
			}
		}
	}

	/**
	 * An entity glows only while its graphic index is valid for SpotAnim.cache and an animation is
	 * playing; the light sits at least 60 above the ground.
	 */
	private void entityGlow(Entity entity)
	{
		if (entity == null || entity.graphic < 0 || entity.currentAnim == -1
			|| entity.graphic >= SpotAnim.cache.length)
		{
			return;
		}

		int glow = glow(SpotAnim.cache[entity.graphic]);
		if (glow != -1)
		{
			int ground = Client.instance.groundHeight(entity.x, entity.y);
			glowLight(entity.x, ground - Math.max(60, entity.graphicHeight), entity.y, glow);
		}
	}

	/**
	 * Every effect light shares the radius and strength read from the "graphics" section.
	 */
	private void glowLight(float x, float height, float y, int rgb)
	{
		float s = graphicsStrength;
		frameLights.add(new Light(x, height, y, graphicsRadius,
			((rgb >> 16) & 0xff) / 255f * s,
			((rgb >> 8) & 0xff) / 255f * s,
			(rgb & 0xff) / 255f * s));
	}

	/**
	 * Averages the face colours of an effect's model into one glow colour, or -1, and caches the
	 * answer per effect id; a missing model returns -1 without caching, so it is tried again
	 * later.
	 */
	private int glow(SpotAnim gfx)
	{
		if (gfx == null)
		{
			return -1;
		}

		Integer cached = glowCache.get(gfx.getId());
		if (cached != null)
		{
			return cached;
		}

		Model model = gfx.getModel();
		if (model == null || model.triangleColour == null)
		{
			return -1;
		}

		long r = 0, g = 0, b = 0;
		int count = 0;
		for (int i = 0; i < model.triangleColour.length; i++)
		{
			int hsl = model.triangleColour[i];
			// Only colour values within 0 to 0xffff are used as lookup indices.
			if (hsl < 0 || hsl > 0xffff)
			{
				continue;
			}

			// Faces whose anIntArray1639 entry has a low byte above 200 are left out of the
			// average.
			if (model.anIntArray1639 != null && (model.anIntArray1639[i] & 0xff) > 200)
			{
				continue;
			}

			// Each face colour is looked up in Rasterizer.anIntArray1482 to get packed RGB.
			int rgb = Rasterizer.anIntArray1482[hsl];
			r += (rgb >> 16) & 0xff;
			g += (rgb >> 8) & 0xff;
			b += rgb & 0xff;
			count++;
		}

		int result = -1;
		if (count > 0)
		{
			float fr = (float) r / count, fg = (float) g / count, fb = (float) b / count;
			float max = Math.max(fr, Math.max(fg, fb)), min = Math.min(fr, Math.min(fg, fb));
			// bright and saturated enough to plausibly be a light source
			if (max > 90 && (max - min > 40 || max > 200))
			{
				// The colour is scaled so its brightest channel becomes 255; an average of 200,
				// 100, 40 passes the test and becomes 255, 127, 51.
				float k = 255f / max;
				result = ((int) (fr * k) << 16) | ((int) (fg * k) << 8) | (int) (fb * k);
			}
		}

		glowCache.put(gfx.getId(), result);
		return result;
	}

	/**
	 * Prints the objects on tiles around the player: id, kind, name, offset,
	 * whether they are lit, and the share of flame-coloured faces.
	 */
	void dumpNearby(WorldController world, int plane, int range)
	{
		Client client = Client.instance;
		int px = Client.myPlayer.x >> 7, py = Client.myPlayer.y >> 7;
		StringBuilder out = new StringBuilder("[GPU] objects near the player (")
			.append(client.getPlayerWorldX()).append(", ").append(client.getPlayerWorldY()).append("):");
		for (int z = world.currentLevel(); z < world.zMapSize(); z++)
		{
			for (int x = Math.max(0, px - range); x <= Math.min(world.xMapSize() - 1, px + range); x++)
			{
				for (int y = Math.max(0, py - range); y <= Math.min(world.yMapSize() - 1, py + range); y++)
				{
					Tile tile = world.tileArray[z][x][y];
					if (tile == null || tile.logicHeight > plane)
					{
						continue;
					}

					String at = " @" + (x - px) + "," + (y - py);
					for (int i = 0; i < tile.entityCount; i++)
					{
						InteractableObject o = tile.interactableObjects[i];
						if (o != null)
						{
							out.append(describeObject(o.interactiveObjUID, "object", o.node, at));
						}
					}
					if (tile.wallDecoration != null)
					{
						out.append(describeObject(tile.wallDecoration.wallDecorUID, "walldeco",
							tile.wallDecoration.node, at));
					}
					if (tile.wallObject != null)
					{
						out.append(describeObject(tile.wallObject.wallObjUID, "wall",
							tile.wallObject.node1, at));
					}
					if (tile.groundDecoration != null)
					{
						out.append(describeObject(tile.groundDecoration.groundDecorUID, "grounddeco",
							tile.groundDecoration.node, at));
					}
				}
			}
		}

		System.out.println(out);
	}

	/**
	 * Builds one dump line; calling objectSource here also fills the cache and lastName as a scan
	 * would.
	 */
	private String describeObject(int id, String kind, Object node, String at)
	{
		String name = null;
		try
		{
			ObjectDef def = ObjectDef.forID(id);
			name = def == null ? null : def.name;
		}
		catch (RuntimeException ignored)
		{
		}

		int flame = 0;
		boolean animated = node instanceof ObjectOnTile;
		Model model = node instanceof Model ? (Model) node
			: animated ? ((ObjectOnTile) node).getRotatedModel() : null;
		if (model != null)
		{
			int bright = 0, total = 0;
			if (model.triangleColour != null)
			{
				for (int hsl : model.triangleColour)
				{
					if (hsl < 0 || hsl > 0xffff)
					{
						continue;
					}
					total++;
					// The colour is unpacked as 6 bits of hue, 3 of saturation and 7 of lightness,
					// and flame is the share of valid faces passing the warm test, so 5 of 20
					// gives 25%.
					int hue = hsl >> 10 & 0x3f, sat = hsl >> 7 & 0x7, light = hsl & 0x7f;
					// warm, saturated and bright
					if (hue >= 2 && hue <= 11 && sat >= 4 && light >= 50)
					{
						bright++;
					}
				}
			}
			flame = total == 0 ? 0 : bright * 100 / total;
		}

		boolean lit = objectSource(id) != NONE;
		return "\n  " + id + " " + kind + " '" + name + "'" + at
			+ (animated ? " animated" : "")
			+ (lit ? " LIT" : "")
			+ (flame > 0 ? " flame " + flame + "%" : "");
	}

	/**
	 * Prints the three static lights nearest the camera from the last update and the first light
	 * slot, which holds stale values when lightCount is 0, then returns a one-line summary.
	 */
	String describe()
	{
		StringBuilder near = new StringBuilder();
		List<Light> sorted = new ArrayList<>(staticLights);
		sorted.sort((a, b) -> Float.compare(distance2(a, debugCamX, debugCamY), distance2(b, debugCamX, debugCamY)));
		for (int i = 0; i < Math.min(3, sorted.size()); i++)
		{
			Light l = sorted.get(i);
			// Distances are divided by 128 to show tiles, and h is the height relative to the
			// camera.
			near.append(String.format(Locale.ROOT, "%s at %.1f tiles, h %.0f; ",
				l.name, Math.sqrt(distance2(l, debugCamX, debugCamY)) / 128, l.height - debugCamZ));
		}

		System.out.println("[GPU] nearest lights: " + near + " light0 view "
			+ lightPositions[0] + " " + lightPositions[1] + " " + lightPositions[2]
			+ " r " + lightPositions[3]
			+ " col " + lightColours[0]);
		return lightCount + " lights in view (" + staticLights.size() + " object lights in the area), time " + HdSettings.timeOfDay
			+ ", ambient " + String.format(Locale.ROOT, "%.2f %.2f %.2f", ambient[0], ambient[1], ambient[2]);
	}

	/** Adds a test light above the player. */
	static boolean testLight;

	/** Prints the names of scanned objects and whether each is lit. */
	static boolean dumpNames;
}
