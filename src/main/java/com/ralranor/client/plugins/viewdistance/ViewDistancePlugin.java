/*
 * Lets the player draw the scene further than the game's own view distance by turning stored
 * settings into requests on ExtendedViewDistance. Starting the plugin and any change in its config
 * group send the stored distance and fade flag, and stopping sends zero, which gives the own
 * setting back. Requests take effect only when applyPending runs, which the chat command calls
 * before it reports.
 */
package com.ralranor.client.plugins.viewdistance;

import com.ralranor.client.Client;
import com.ralranor.client.ClientSettings;
import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItem;
import com.ralranor.client.api.config.ConfigItemDescriptor;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginInfo;
import com.ralranor.client.api.plugin.PluginManager;

import java.awt.EventQueue;
import java.util.Locale;

@PluginInfo(
	name = "Increased View Distance",
	description = "Lets you see further than the in-game view distance allows, up to 90 tiles.",
	enabledByDefault = false,
	order = 3,
	author = "Vexmoor"
)
public class ViewDistancePlugin implements Plugin
{

	/**
	 * Read by apply on every start and config change, so it has to be set before onStart runs.
	 */
	private ViewDistanceConfig config;

	@Override
	public void onStart()
	{
		apply();
	}

	@Override
	public void onStop()
	{
		// Zero asks for the own view distance; tiles keeps its old value until the request is
		// applied.
		ExtendedViewDistance.request(0);
	}

	@Subscribe
	public void onConfigChanged(ConfigChangedEvent e)
	{
		// Events for other groups are ignored; GROUP must match the @ConfigGroup value below.
		if (ViewDistanceConfig.GROUP.equals(e.getConfigGroup()))
		{
			apply();
		}
	}

	/** Hands the stored settings to the hooks the client reads. The view
	 * distance goes out as a request. */
	private void apply()
	{
		ExtendedViewDistance.edgeFade = config.isFadeMapEdge();
		ExtendedViewDistance.request(config.getViewDistance());
	}

	/**
	 * Handles {@code ::viewdistance} (or {@code ::vd}) with {@code on},
	 * {@code off} or a tile count, and reports the current state. Returns
	 * false for any other input.
	 */
	public static boolean handleCommand(String input)
	{
		// Lowercased and split on whitespace runs, so "::VD  60" gives ["::vd", "60"]; blank input
		// leaves one empty part and returns false below.
		String[] parts = input.trim().toLowerCase(Locale.ROOT).split("\\s+");
		if (!parts[0].equals("::viewdistance") && !parts[0].equals("::vd"))
		{
			return false;
		}

		PluginManager pm = Client.getPluginManager();
		PluginEntry entry = pm == null ? null : pm.getEntry(ViewDistancePlugin.class);
		if (entry == null)
		{
			chat("The Increased View Distance plugin is not available in this client.");
			return true;
		}

		if (parts.length == 2 && (parts[1].equals("on") || parts[1].equals("off")))
		{
			boolean enable = parts[1].equals("on");
			// The switch is queued on the AWT event thread, so the reply states the requested
			// state, not one already applied.
			EventQueue.invokeLater(() -> pm.setPluginEnabled(entry, enable));
			chat("Increased View Distance " + (enable ? "on" : "off")
				+ (enable && !pm.isPluginsAllowed() ? " (but plugins are switched off)" : "") + ".");
			return true;
		}

		// A number sets the slider's value.
		if (parts.length == 2)
		{
			int tiles;
			try
			{
				tiles = Integer.parseInt(parts[1]);
			}
			catch (NumberFormatException nfe)
			{
				// A non-number becomes -1 so it fails the range check: "::vd far" and "::vd 95"
				// both get the usage line.
				tiles = -1;
			}

			if (tiles < ExtendedViewDistance.MIN_TILES || tiles > ExtendedViewDistance.MAX_TILES)
			{
				chat("Use ::viewdistance on, off or a number from " + ExtendedViewDistance.MIN_TILES
					+ " to " + ExtendedViewDistance.MAX_TILES + ".");
				return true;
			}

			for (ConfigItemDescriptor cid : entry.getSettings())
			{
				if (cid.getKey().equals("viewDistance"))
				{
					// Only the descriptor keyed viewDistance is written, so "::vd 75" stores 75,
					// and the command then falls through to the status report.
					pm.setConfigValue(entry, cid, tiles, true);
				}
			}
		}

		// Any other word count also lands here and only reports. Applying pending work first makes
		// drawDistance() reflect the latest request.
		ExtendedViewDistance.applyPending();
		ViewDistanceConfig c = (ViewDistanceConfig) entry.getConfig();
		chat("Increased View Distance "
			+ (Client.isPluginActive(ViewDistancePlugin.class) ? "on" : "off")
			+ ": " + c.getViewDistance() + " tiles (your own view distance: "
			+ ClientSettings.viewDistance + "), drawing "
			+ ClientSettings.drawDistance() + " tiles now.");
		return true;
	}

	private static void chat(String text)
	{
		Client.instance.pushMessage(text, 0, "");
	}

	@ConfigGroup("viewdistance")
	public static class ViewDistanceConfig
	{

		static final String GROUP = "viewdistance";

		private int viewDistance = 70;
		private boolean fadeMapEdge = true;

		/**
		 * Its min and max are the constants request clamps to, so slider values pass through
		 * unchanged.
		 */
		@ConfigItem(
			key = "viewDistance",
			name = "View distance",
			description = "How far the scene is drawn. The in-game slider goes up to "
				+ "50 tiles. Each step costs frame time, "
				+ "most of all in large windows with the software renderer.",
			section = "Distance",
			min = ExtendedViewDistance.MIN_TILES,
			max = ExtendedViewDistance.MAX_TILES,
			units = " tiles"
		)
		public int getViewDistance()
		{
			return viewDistance;
		}

		public void setViewDistance(int viewDistance)
		{
			this.viewDistance = viewDistance;
		}

		@ConfigItem(
			key = "fadeMapEdge",
			name = "Fade at the map edge",
			description = "Only the area around you is loaded. Fades the scenery into the "
				+ "fog or sky over its last tiles instead of ending at a hard line.",
			section = "Distance"
		)
		public boolean isFadeMapEdge()
		{
			return fadeMapEdge;
		}

		public void setFadeMapEdge(boolean fadeMapEdge)
		{
			this.fadeMapEdge = fadeMapEdge;
		}
	}
}
