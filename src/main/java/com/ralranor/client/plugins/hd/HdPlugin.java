/*
 * Defines the HD plugin, which turns user options into the static renderer settings held in
 * HdSettings and keeps the quality presets in step with hand edits. HdConfig stores the options,
 * and every change in its group goes through onConfigChanged. That handler either expands a chosen
 * Preset into several settings or, after a hand edit of a preset-controlled setting, switches the
 * preset back to Custom, and then pushes the whole configuration again. onStart pushes the stored
 * options and onStop pushes fixed off values. The static command helpers find the plugin's entry
 * through the PluginManager and write through setConfigValue, so their changes follow the same
 * path as edits made in the settings panel.
 */
package com.ralranor.client.plugins.hd;

import com.ralranor.client.Client;
import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItem;
import com.ralranor.client.api.config.ConfigItemDescriptor;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginInfo;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.ui.widgets.FilterSettingsWidget;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Visual enhancements: terrain, lighting, colour and fog options, plus the
 * GPU renderer. The chosen options are pushed into {@link HdSettings}.
 */
@PluginInfo(
		name = "HD",
		description = "Smoother ground, lighting, colour and fog options, and a GPU renderer that draws the world with your graphics card.",
		enabledByDefault = false,
		order = 1,
		beta = true,
		author = "Alex Example"
)
public class HdPlugin implements Plugin
{
	/** Quality levels. Custom is what hand-editing them produces. */
	enum Preset
	{
		// label, GPU renderer, distance fog, fog start %, view distance
		// (tiles), shadows, anti-aliasing.
		CUSTOM ("Custom",   false, false,  0, 0,  "Off", "Off"),
		LOW    ("Low",      false, false, 60, 25, "Off", "Off"),
		BALANCED("Balanced", true,  true, 60, 40, "Low", "2x"),
		HIGH   ("High",     true,  true, 60, 50, "High", "4x");

		/**
		 * CUSTOM's flag and number values are never applied, because applyPreset returns before
		 * reading them. Its label is still used as the fallback of of() and as the value written
		 * after a hand edit.
		 */
		final String label;
		final boolean gpu;
		final boolean fog;
		final int fogStart;
		final int viewDistance;
		final String shadows;
		final String antiAliasing;

		Preset(String label, boolean gpu, boolean fog, int fogStart, int viewDistance,
			String shadows, String antiAliasing)
		{
			this.label = label;
			this.gpu = gpu;
			this.fog = fog;
			this.fogStart = fogStart;
			this.viewDistance = viewDistance;
			this.shadows = shadows;
			this.antiAliasing = antiAliasing;
		}

		/**
		 * Matches labels case-insensitively, so "balanced" gives BALANCED. A null or unknown label
		 * such as "Ultra" gives CUSTOM, which callers treat as "apply nothing".
		 */
		static Preset of(String label)
		{
			for (Preset p : values())
			{
				if (p.label.equalsIgnoreCase(label))
				{
					return p;
				}
			}
			return CUSTOM;
		}

		/** Settings that are part of a preset; changing any of them by
		 *  hand switches the preset to Custom. */
		static final List<String> CONTROLLED = Arrays.asList(
			"gpuRenderer", "smoothGroundColours", "softPathEdges", "groundShading",
			"distanceFog", "fogStart", "shadows", "antiAliasing");
	}

	/**
	 * Holds the stored values behind the settings panel. The group name must equal GROUP, because
	 * onConfigChanged ignores events from any other group.
	 */
	@ConfigGroup("hd")
	public static class HdConfig
	{
		/**
		 * Compared against each change event's group in onConfigChanged; the two strings must stay
		 * identical.
		 */
		static final String GROUP = "hd";

		/**
		 * Starts at Custom, so no preset overwrites these defaults until the user or a command
		 * picks one.
		 */
		private String preset = "Custom";
		private boolean gpuRenderer = false;
		private boolean smoothGroundColours = true;
		private boolean softPathEdges = true;
		private boolean groundShading = true;
		private boolean sharedSun = false;
		private boolean hdLighting = true;
		private String timeOfDay = "Day";
		private int sunStrength = 50;
		private boolean pointLights = true;
		private int lightBrightness = 100;
		private boolean spellGlow = true;
		private boolean modelLighting = true;
		private boolean materials = true;
		private int bloom = 60;
		private String shadows = "High";
		private String antiAliasing = "2x";
		private int shadowStrength = 60;
		private int shadowDistance = 24;
		private boolean water = true;
		private int saturation = 100;
		private int contrast = 100;
		private boolean distanceFog = true;
		private int fogStart = 60;
		private Color fogColour = new Color(0xA9BFD4);

		/**
		 * The options array holds the labels that Preset.of matches. A label added here without a
		 * matching enum constant falls back to Custom and applies nothing.
		 */
		@ConfigItem(key = "preset", name = "Quality preset",
			description = "Low: normal renderer, no fog, 25-tile view distance."
				+ " Balanced: GPU renderer, fog, 40 tiles."
				+ " High: GPU renderer, fog, 50 tiles."
				+ " Changing these settings yourself switches to Custom.",
			section = "Quality", options = { "Custom", "Low", "Balanced", "High" })
		public String getPreset()
		{
			return preset;
		}

		public void setPreset(String preset)
		{
			this.preset = preset;
		}

		@ConfigItem(
			key = "gpuRenderer",
			name = "GPU renderer",
			description = "Draws the world with your graphics card: much faster in large windows. "
				+ "If your PC cannot run it, the game switches back to the normal renderer by itself.",
			section = "Quality"
		)
		public boolean isGpuRenderer()
		{
			return gpuRenderer;
		}

		public void setGpuRenderer(boolean gpuRenderer)
		{
			this.gpuRenderer = gpuRenderer;
		}

		@ConfigItem(
			key = "smoothGroundColours",
			name = "Smooth ground colours",
			description = "Blends grass, sand and dirt smoothly across tiles instead of in steps.",
			section = "Terrain"
		)
		public boolean isSmoothGroundColours()
		{
			return smoothGroundColours;
		}

		public void setSmoothGroundColours(boolean smoothGroundColours)
		{
			this.smoothGroundColours = smoothGroundColours;
		}

		@ConfigItem(
			key = "softPathEdges",
			name = "Soft path edges",
			description = "Paths, dirt and floors fade into the ground around them instead of "
				+ "ending at a hard tile edge. Water stays sharp.",
			section = "Terrain"
		)
		public boolean isSoftPathEdges()
		{
			return softPathEdges;
		}

		public void setSoftPathEdges(boolean softPathEdges)
		{
			this.softPathEdges = softPathEdges;
		}

		@ConfigItem(
			key = "groundShading",
			name = "Ground shading",
			description = "Darkens dips, ditches and river banks a little.",
			section = "Terrain"
		)
		public boolean isGroundShading()
		{
			return groundShading;
		}

		public void setGroundShading(boolean groundShading)
		{
			this.groundShading = groundShading;
		}

		@ConfigItem(
			key = "sharedSun",
			name = "Light characters like the scenery",
			description = "Players and NPCs are lit from the same side as buildings and trees, "
				+ "instead of from straight above.",
			section = "Lighting"
		)
		public boolean isSharedSun()
		{
			return sharedSun;
		}

		public void setSharedSun(boolean sharedSun)
		{
			this.sharedSun = sharedSun;
		}

		@ConfigItem(
			key = "hdLighting",
			name = "HD lighting",
			description = "Time of day, sunlight, and light from torches, fires and spells. "
				+ "Needs the GPU renderer.",
			section = "Lighting (GPU renderer)"
		)
		public boolean isHdLighting()
		{
			return hdLighting;
		}

		public void setHdLighting(boolean hdLighting)
		{
			this.hdLighting = hdLighting;
		}

		@ConfigItem(
			key = "timeOfDay",
			name = "Time of day",
			description = "Cycle runs a full day every 60 minutes. Some areas keep their own time.",
			section = "Lighting (GPU renderer)",
			options = { "Day", "Evening", "Night", "Cycle" }
		)
		public String getTimeOfDay()
		{
			return timeOfDay;
		}

		public void setTimeOfDay(String timeOfDay)
		{
			this.timeOfDay = timeOfDay;
		}

		@ConfigItem(
			key = "sunStrength",
			name = "Sunlight",
			description = "How strongly the sun lights surfaces facing it and darkens those facing away.",
			section = "Lighting (GPU renderer)",
			min = 0, max = 100, units = "%"
		)
		public int getSunStrength()
		{
			return sunStrength;
		}

		public void setSunStrength(int sunStrength)
		{
			this.sunStrength = sunStrength;
		}

		@ConfigItem(
			key = "pointLights",
			name = "Torches and fires",
			description = "Torches, fires, lamps, furnaces and portals light their surroundings. "
				+ "Strongest at night.",
			section = "Lighting (GPU renderer)"
		)
		public boolean isPointLights()
		{
			return pointLights;
		}

		public void setPointLights(boolean pointLights)
		{
			this.pointLights = pointLights;
		}

		@ConfigItem(
			key = "lightBrightness",
			name = "Light brightness",
			description = "Brightness of torches, fires and spell light.",
			section = "Lighting (GPU renderer)",
			min = 0, max = 200, units = "%"
		)
		public int getLightBrightness()
		{
			return lightBrightness;
		}

		public void setLightBrightness(int lightBrightness)
		{
			this.lightBrightness = lightBrightness;
		}

		@ConfigItem(
			key = "spellGlow",
			name = "Spell glow",
			description = "Spells and projectiles light the ground and models around them in their own colour.",
			section = "Lighting (GPU renderer)"
		)
		public boolean isSpellGlow()
		{
			return spellGlow;
		}

		public void setSpellGlow(boolean spellGlow)
		{
			this.spellGlow = spellGlow;
		}

		@ConfigItem(
			key = "modelLighting",
			name = "HD model lighting",
			description = "Players, gear, NPCs and objects are lit smoothly by the sun, torches "
				+ "and the time of day, instead of keeping the fixed light they were drawn with.",
			section = "Lighting (GPU renderer)"
		)
		public boolean isModelLighting()
		{
			return modelLighting;
		}

		public void setModelLighting(boolean modelLighting)
		{
			this.modelLighting = modelLighting;
		}

		@ConfigItem(
			key = "materials",
			name = "Shine and glow",
			description = "Metal armour and weapons catch the sun and lamps, and flames and "
				+ "glowing gear stay bright at night. Needs HD model lighting.",
			section = "Lighting (GPU renderer)"
		)
		public boolean isMaterials()
		{
			return materials;
		}

		public void setMaterials(boolean materials)
		{
			this.materials = materials;
		}

		@ConfigItem(
			key = "bloom",
			name = "Bloom",
			description = "A soft halo of light around glowing gear, flames and spells. "
				+ "Needs shine and glow.",
			section = "Lighting (GPU renderer)",
			min = 0, max = 100, units = "%"
		)
		public int getBloom()
		{
			return bloom;
		}

		public void setBloom(int bloom)
		{
			this.bloom = bloom;
		}

		@ConfigItem(
			key = "antiAliasing",
			name = "Anti-aliasing",
			description = "Smooths jagged edges of the 3D view (multisampling). Higher costs more GPU time.",
			section = "Quality", options = { "Off", "2x", "4x", "8x" }
		)
		public String getAntiAliasing()
		{
			return antiAliasing;
		}

		public void setAntiAliasing(String antiAliasing)
		{
			this.antiAliasing = antiAliasing;
		}

		@ConfigItem(
			key = "shadows",
			name = "Shadows",
			description = "Buildings, trees, players and NPCs cast shadows from the sun. High is sharper.",
			section = "Shadows and water (GPU renderer)",
			options = { "Off", "Low", "High" }
		)
		public String getShadows()
		{
			return shadows;
		}

		public void setShadows(String shadows)
		{
			this.shadows = shadows;
		}

		@ConfigItem(
			key = "shadowStrength",
			name = "Shadow strength",
			description = "How dark shadows are.",
			section = "Shadows and water (GPU renderer)",
			min = 0, max = 100, units = "%"
		)
		public int getShadowStrength()
		{
			return shadowStrength;
		}

		public void setShadowStrength(int shadowStrength)
		{
			this.shadowStrength = shadowStrength;
		}

		@ConfigItem(
			key = "shadowDistance",
			name = "Shadow distance",
			description = "How far around you shadows are drawn. Shorter is sharper.",
			section = "Shadows and water (GPU renderer)",
			min = 12, max = 40, units = " tiles"
		)
		public int getShadowDistance()
		{
			return shadowDistance;
		}

		public void setShadowDistance(int shadowDistance)
		{
			this.shadowDistance = shadowDistance;
		}

		@ConfigItem(
			key = "water",
			name = "Water",
			description = "Moving ripples on water that reflect the sky and catch the sun.",
			section = "Shadows and water (GPU renderer)"
		)
		public boolean isWater()
		{
			return water;
		}

		public void setWater(boolean water)
		{
			this.water = water;
		}

		@ConfigItem(
			key = "saturation",
			name = "Saturation",
			description = "Colour strength of the game world and item icons. 100% is the original.",
			section = "Colour",
			min = 50, max = 150, units = "%"
		)
		public int getSaturation()
		{
			return saturation;
		}

		public void setSaturation(int saturation)
		{
			this.saturation = saturation;
		}

		@ConfigItem(
			key = "contrast",
			name = "Contrast",
			description = "Difference between light and dark. 100% is the original.",
			section = "Colour",
			min = 50, max = 150, units = "%"
		)
		public int getContrast()
		{
			return contrast;
		}

		public void setContrast(int contrast)
		{
			this.contrast = contrast;
		}

		@ConfigItem(
			key = "distanceFog",
			name = "Distance fog",
			description = "Fades far-away ground and objects into the sky colour instead of "
				+ "ending at a black edge. Underground it fades to black.",
			section = "Atmosphere"
		)
		public boolean isDistanceFog()
		{
			return distanceFog;
		}

		public void setDistanceFog(boolean distanceFog)
		{
			this.distanceFog = distanceFog;
		}

		@ConfigItem(
			key = "fogStart",
			name = "Fog starts at",
			description = "How far away the fog begins, as a share of the view distance.",
			section = "Atmosphere",
			min = 0, max = 90, units = "%"
		)
		public int getFogStart()
		{
			return fogStart;
		}

		public void setFogStart(int fogStart)
		{
			this.fogStart = fogStart;
		}

		@ConfigItem(
			key = "fogColour",
			name = "Sky colour",
			description = "Colour of the fog and the sky above ground.",
			section = "Atmosphere"
		)
		public Color getFogColour()
		{
			return fogColour;
		}

		public void setFogColour(Color fogColour)
		{
			this.fogColour = fogColour;
		}
	}

	/**
	 * The source of every value pushed into HdSettings. onStart, applyLighting and onConfigChanged
	 * read it, so it must be set before onStart runs.
	 */
	private HdConfig config;

	@Override
	public void onStart()
	{
		// The State built by stateOf carries the terrain, colour, fog and GPU options, and
		// applyLighting pushes the lighting and effect options. Together the two calls cover every
		// option that HdSettings receives from this class.
		HdSettings.request(stateOf(config));
		applyLighting();
		FilterSettingsWidget.updateHdNote(true);
	}

	@Override
	public void onStop()
	{
		// Resets the settings to off values in the same argument order that applyLighting uses: HD
		// lighting off, time Day, sunlight 0, point lights off, brightness 100 and spell glow off.
		// Shadows are Off with strength 0 and distance 24, water is off, and model lighting,
		// materials, bloom and anti-aliasing are all off.
		HdSettings.request(HdSettings.State.PLAIN);
		HdSettings.setLighting(false, "Day", 0, false, 100, false);
		HdSettings.setEffects("Off", 0, 24, false);
		HdSettings.modelLighting = false;
		HdSettings.materials = false;
		HdSettings.bloom = 0;
		HdSettings.antiAliasing = "Off";
		FilterSettingsWidget.updateHdNote(false);
	}

	/** Push the lighting and effect options into HdSettings. */
	private void applyLighting()
	{
		// Argument order must match setLighting's parameters. onStop passes its off values in this
		// same order.
		HdSettings.setLighting(
			config.isHdLighting(),
			config.getTimeOfDay(),
			config.getSunStrength(),
			config.isPointLights(),
			config.getLightBrightness(),
			config.isSpellGlow()
		);
		HdSettings.setEffects(
			config.getShadows(),
			config.getShadowStrength(),
			config.getShadowDistance(),
			config.isWater()
		);
		// These four are plain static fields rather than setter calls. The values are written
		// directly, and onStop must reset each one itself.
		HdSettings.modelLighting = config.isModelLighting();
		HdSettings.materials = config.isMaterials();
		HdSettings.bloom = config.getBloom();
		HdSettings.antiAliasing = config.getAntiAliasing();
	}

	@Subscribe
	public void onConfigChanged(ConfigChangedEvent event)
	{
		// A null group also fails this test and is ignored.
		if (!HdConfig.GROUP.equals(event.getConfigGroup()))
		{
			return;
		}

		// Choosing a preset writes several controlled settings through applyPreset. Each of those
		// writes may come back here as its own change event, and the applyingPreset flag marks
		// those events.
		if ("preset".equals(event.getKey()))
		{
			applyPreset(Preset.of(config.getPreset()));
		}
		else if (!applyingPreset && Preset.CONTROLLED.contains(event.getKey())
			&& Preset.of(config.getPreset()) != Preset.CUSTOM)
		{
			// A hand-edit no longer matches any preset.
			set("preset", Preset.CUSTOM.label);
		}

		// Runs for every change in the group, including preset switches and the automatic switch
		// to Custom. The full configuration is pushed each time, not only the key that changed.
		HdSettings.request(stateOf(config));
		applyLighting();
	}

	/** True while applyPreset() writes settings, so the resulting change
	 *  events do not bounce back into "Custom". */
	private boolean applyingPreset;

	/**
	 * Example: Balanced turns the GPU renderer and distance fog on, sets fog start to 60, shadows
	 * to Low and anti-aliasing to 2x, and requests a view distance of 40 tiles. Every preset other
	 * than Custom also turns smooth ground colours, soft path edges and ground shading on.
	 */
	private void applyPreset(Preset p)
	{
		// Picking Custom keeps every current value. It only stops later hand edits from being
		// reset.
		if (p == Preset.CUSTOM)
		{
			return;
		}
		applyingPreset = true;
		// The finally block clears the flag even if a write throws, for example when itemFor finds
		// no setting for a key. Otherwise every later hand edit would be mistaken for a preset
		// write and would never switch the preset to Custom.
		try
		{
			set("gpuRenderer", p.gpu);
			set("smoothGroundColours", true);
			set("softPathEdges", true);
			set("groundShading", true);
			set("distanceFog", p.fog);
			set("fogStart", p.fogStart);
			set("shadows", p.shadows);
			set("antiAliasing", p.antiAliasing);
		}
		finally
		{
			applyingPreset = false;
		}
		// View distance is not an HD setting; it is requested separately.
		HdSettings.requestViewDistance(p.viewDistance);
	}

	/**
	 * Does nothing, without reporting it, when the client has no plugin manager or the plugin has
	 * no entry. An unknown key throws from itemFor.
	 */
	private static void set(String key, Object value)
	{
		PluginManager pm = Client.getPluginManager();
		PluginEntry entry = pm == null ? null : pm.getEntry(HdPlugin.class);
		if (entry != null)
		{
			pm.setConfigValue(entry, itemFor(entry, key), value, true);
		}
	}

	/**
	 * The fog colour is passed as the packed ARGB int that Color.getRGB returns, alpha included.
	 */
	private static HdSettings.State stateOf(HdConfig c)
	{
		return new HdSettings.State(
			c.isSmoothGroundColours(),
			c.isSoftPathEdges(),
			c.isGroundShading(),
			c.isSharedSun(),
			c.getSaturation(),
			c.getContrast(),
			c.isDistanceFog(),
			c.getFogStart(),
			c.getFogColour().getRGB(),
			c.isGpuRenderer()
		);
	}

	// -----------------------------------------------------------------
	// In-game command.
	// -----------------------------------------------------------------

	/** Turn the GPU renderer on or off. Returns false if the plugin is not
	 *  available. */
	public static boolean setGpuRenderer(boolean on)
	{
		// Writes through the manager, like a panel edit. Because gpuRenderer is a controlled key,
		// the change switches an active preset to Custom once it reaches onConfigChanged.
		PluginManager pm = Client.getPluginManager();
		PluginEntry entry = pm == null ? null : pm.getEntry(HdPlugin.class);
		if (entry == null)
		{
			return false;
		}
		pm.setConfigValue(entry, itemFor(entry, "gpuRenderer"), on, true);
		return true;
	}

	/** `::look on|off` enables or disables the plugin. `::look <option> <value>`
	 *  changes one setting, and `::look` alone shows the current settings.
	 *  Returns false if the input is not a `::look` command. */
	public static boolean handleCommand(String command)
	{
		// The input is lowercased before matching, so every later comparison (command word, option
		// words, on/off) is done in lowercase. An empty or blank input splits to a single empty
		// token and returns false.
		String[] t = command.trim().toLowerCase(Locale.ROOT).split("\\s+");
		if (!t[0].equals("::look"))
		{
			return false;
		}
		PluginManager pm = Client.getPluginManager();
		PluginEntry entry = pm == null ? null : pm.getEntry(HdPlugin.class);
		if (entry == null)
		{
			say("The HD plugin is not available in this client.");
			return true;
		}

		// Enabling and disabling work on the plugin itself, not on a setting. This is the only
		// branch that returns without printing the status line.
		if (t.length == 2 && (t[1].equals("on") || t[1].equals("off")))
		{
			boolean enable = t[1].equals("on");
			// Run on the event thread.
			EventQueue.invokeLater(() -> pm.setPluginEnabled(entry, enable));
			// The reply goes out before the queued toggle has run, so it reports what was
			// requested, not the result. The note is added when plugins are switched off in the
			// whole client.
			say("HD plugin " + (enable ? "on" : "off")
				+ (enable && !pm.isPluginsAllowed() ? " (but plugins are switched off)" : "") + ".");
			return true;
		}

		// Only three words change a setting. Two words other than on or off, or four or more
		// words, fall through and just print the status.
		if (t.length == 3)
		{
			String key = keyFor(t[1]);
			if (key == null)
			{
				say("Options: preset, gpu, lighting, time, sunlight, lights, brightness, glow,"
					+ " models, materials, bloom, aa, shadows, shadowstrength, shadowdistance,"
					+ " water, smooth, edges, ao, sun, saturation, contrast, fog, fogstart.");
				return true;
			}
			ConfigItemDescriptor item = itemFor(entry, key);
			// parse returns null both for an unknown label and for an out-of-range number, so the
			// hint below must cover both cases.
			Object value = parse(item, t[2]);
			if (value == null)
			{
				// The hint is chosen first by key for preset, timeOfDay and shadows, then by type
				// for on/off settings. Any other setting gets the numeric range from its
				// descriptor.
				say(item.getKey().equals("preset") ? "Presets: low, balanced, high, custom."
					: item.getKey().equals("timeOfDay") ? "Times: day, evening, night, cycle."
						: item.getKey().equals("shadows") ? "Shadows: off, low, high."
							: item.isBoolean() ? "Use on or off."
								: "Use a number from " + item.getMin() + " to " + item.getMax() + ".");
				return true;
			}
			// Goes through the same manager call as panel edits, so preset handling in
			// onConfigChanged applies here too.
			pm.setConfigValue(entry, item, value, true);
		}

		// The status line lists only the preset, GPU, terrain, colour and fog options. Lighting
		// and effect settings are not shown.
		HdConfig c = (HdConfig) entry.getConfig();
		say("HD " + (Client.isPluginActive(HdPlugin.class) ? "on" : "off") + ", preset " + c.getPreset()
			+ ", GPU " + onOff(c.isGpuRenderer()) + ": smooth " + onOff(c.isSmoothGroundColours())
			+ ", edges " + onOff(c.isSoftPathEdges()) + ", ao " + onOff(c.isGroundShading())
			+ ", sun " + onOff(c.isSharedSun()) + ", saturation " + c.getSaturation()
			+ "%, contrast " + c.getContrast() + "%, fog " + onOff(c.isDistanceFog())
			+ " from " + c.getFogStart() + "%");
		// The usage line is shown only for a bare "::look".
		if (t.length == 1)
		{
			say("Change: ::look preset low/balanced/high, ::look on/off,"
				+ " ::look gpu/smooth/edges/ao/sun/fog on/off,"
				+ " ::look saturation/contrast 50-150, ::look fogstart 0-90");
		}
		return true;
	}

	/** Resolve a command's word for a setting to its config key, or null if
	 *  unknown. */
	private static String keyFor(String word)
	{
		// Words must be lowercase because handleCommand lowercases its input. Both "aa" and
		// "antialiasing" map to antiAliasing.
		switch (word)
		{
			case "preset":
				return "preset";
			case "gpu":
				return "gpuRenderer";
			case "smooth":
				return "smoothGroundColours";
			case "edges":
				return "softPathEdges";
			case "ao":
				return "groundShading";
			case "sun":
				return "sharedSun";
			case "saturation":
				return "saturation";
			case "contrast":
				return "contrast";
			case "fog":
				return "distanceFog";
			case "fogstart":
				return "fogStart";
			case "lighting":
				return "hdLighting";
			case "time":
				return "timeOfDay";
			case "sunlight":
				return "sunStrength";
			case "lights":
				return "pointLights";
			case "brightness":
				return "lightBrightness";
			case "glow":
				return "spellGlow";
			case "models":
				return "modelLighting";
			case "materials":
				return "materials";
			case "bloom":
				return "bloom";
			case "shadows":
				return "shadows";
			case "aa":
			case "antialiasing":
				return "antiAliasing";
			case "shadowstrength":
				return "shadowStrength";
			case "shadowdistance":
				return "shadowDistance";
			case "water":
				return "water";
			default:
				return null;
		}
	}

	/** Validate a typed value against the setting's own constraints.
	 *  Returns a Boolean/String/Integer for the setting, or null for a bad
	 *  value (out-of-range numbers and unknown labels both). */
	private static Object parse(ConfigItemDescriptor item, String raw)
	{
		// Presets are matched case-insensitively by label.
		if (item.getKey().equals("preset"))
		{
			// Example: "high" gives HIGH and returns "High". "ultra" also gives CUSTOM, but
			// because the raw word is not "custom" it is rejected with null.
			Preset p = Preset.of(raw);
			return p == Preset.CUSTOM && !raw.equalsIgnoreCase("custom") ? null : p.label;
		}
		// A dropdown (timeOfDay, shadows, antiAliasing): match one of its
		// options case-insensitively and hand back the canonical label.
		if (item.getOptions() != null && item.getOptions().length > 0)
		{
			// The preset item also has options, so the preset check above must come first.
			// Returning the option as declared turns a typed "evening" into the stored "Evening".
			for (String option : item.getOptions())
			{
				if (option.equalsIgnoreCase(raw))
				{
					return option;
				}
			}
			return null;
		}
		if (item.isBoolean())
		{
			// Only the exact words "on" and "off" are accepted. Words such as "true" or "1" give
			// null.
			return raw.equals("on") ? Boolean.TRUE : raw.equals("off") ? Boolean.FALSE : null;
		}
		try
		{
			// Example: "fogstart 95" parses to 95, but the declared range is 0 to 90, so the
			// result is null. "saturation 120" on a range of 50 to 150 gives 120.
			int n = Integer.parseInt(raw);
			// Settings without a declared range accept 50 to 150.
			int min = item.hasRange() ? item.getMin() : 50, max = item.hasRange() ? item.getMax() : 150;
			return n < min || n > max ? null : n;
		}
		catch (NumberFormatException e)
		{
			// Non-numeric text and numbers too large for an int both end here and count as a bad
			// value.
			return null;
		}
	}

	private static String onOff(boolean b)
	{
		return b ? "on" : "off";
	}

	private static void say(String message)
	{
		// Every reply from the command goes through this one method into the client's message
		// list.
		Client.instance.pushMessage(message, 0, "");
	}

	/** Find a config item descriptor by key so a value can be changed
	 *  through PluginManager.setConfigValue. */
	private static com.ralranor.client.api.config.ConfigItemDescriptor itemFor(
		PluginEntry entry, String key)
	{
		// A linear search over the plugin's declared settings. Keys are compared case-sensitively,
		// so they must match the ConfigItem keys exactly.
		for (com.ralranor.client.api.config.ConfigItemDescriptor i : entry.getSettings())
		{
			if (i.getKey().equals(key))
			{
				return i;
			}
		}
		// Propagates to the caller. set, setGpuRenderer and handleCommand do not catch it.
		throw new IllegalStateException("No HD setting " + key);
	}
}
