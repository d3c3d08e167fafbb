/*
 * Binds a settings panel to one user tile marker and copies the panel's style values onto that
 * marker. A marker event selects the marker, loads its values into the config and writes them to
 * the marker. It then saves the config and announces a change in GROUP. Later panel edits arrive
 * as config changes and are copied onto the same marker. The selected id is the only state kept
 * between events: it is cleared on start and stop, and dropped once the marker leaves the world's
 * marker map.
 */
package com.ralranor.client.plugins;

import com.ralranor.client.Client;
import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItem;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.event.TileMarkerAddedEvent;
import com.ralranor.client.api.event.TileMarkerEditedEvent;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginInfo;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.world.HighlightTile;

import java.awt.Color;

@PluginInfo(
	name = "Tile Markers",
	description = "Shift + right-click a tile to mark it. "
		+ "Use Edit Mark to select a marker and restyle it here.",
	enabledByDefault = false,
	order = 4,
	author = "Mira Castell"
)
public class TileMarkerEditor implements Plugin
{
	/**
	 * Config changes are applied to the marker only when their group equals this string.
	 */
	private static final String GROUP = "tileMarkerEditor";

	private TileMarkerEditorConfig config;

	/** Marker currently bound to the settings panel, or -1 for none. */
	private int selectedMarkerId = -1;

	@Override
	public void onStart()
	{
		selectedMarkerId = -1;
	}

	@Override
	public void onStop()
	{
		selectedMarkerId = -1;
	}

	@Subscribe
	public void onTileMarkerAdded(TileMarkerAddedEvent event)
	{
		// A new marker takes the panel's current colour, opacity and border, so it inherits the
		// last style chosen. For marker 7 the label becomes "Marker #7".
		select(event.getMarkerId(), config.getMarkerColor(), config.getMarkerAlpha(),
			config.getBorderSize(), "Marker #" + event.getMarkerId());
	}

	@Subscribe
	public void onTileMarkerEdited(TileMarkerEditedEvent event)
	{
		// Loads the edited marker's own values into the panel. Color(int) reads only the low 24
		// bits as an opaque colour, so the opacity travels separately as alpha.
		select(event.getMarkerId(), new Color(event.getColor()), event.getAlpha(),
			event.getBorderSize(), event.getLabel());
	}

	@Subscribe
	public void onConfigChanged(ConfigChangedEvent event)
	{
		if (GROUP.equals(event.getConfigGroup()))
		{
			applyToSelectedMarker();
		}
	}

	private void select(int markerId, Color color, int alpha, int borderSize, String label)
	{
		selectedMarkerId = markerId;

		config.setMarkerColor(color);
		config.setMarkerAlpha(alpha);
		config.setBorderSize(borderSize);
		config.setMarkerLabel(label == null ? "" : label);

		// Writes the values just loaded back to the marker before saving, so the marker and the
		// config agree even if no config event follows.
		applyToSelectedMarker();

		PluginManager manager = Client.getPluginManager();
		if (manager != null)
		{
			manager.saveConfig(config);
			// A GROUP event with no key. onConfigChanged here answers it by copying the same
			// values to the marker once more.
			manager.triggerEvent(new ConfigChangedEvent(GROUP, null, null, null));
		}
	}

	private void applyToSelectedMarker()
	{
		Client client = Client.getClient();
		// There is nothing to apply without a selection, a running client or a loaded world.
		if (selectedMarkerId == -1 || client == null || client.worldController == null)
		{
			return;
		}

		HighlightTile marker = client.worldController.userMarkers.get(selectedMarkerId);
		if (marker == null)
		{
			// The marker has left the map, so the selection is cleared and later config changes
			// stop looking it up.
			selectedMarkerId = -1;
			return;
		}

		// getRGB includes a fully opaque alpha byte; the fill strength is written separately from
		// the opacity setting.
		marker.color = config.getMarkerColor().getRGB();
		marker.alpha = config.getMarkerAlpha();
		marker.borderSize = config.getBorderSize();
		marker.markerLabel = config.getMarkerLabel();
	}

	@ConfigGroup(GROUP)
	public static class TileMarkerEditorConfig
	{
		private String markerLabel = "";
		private Color markerColor = new Color(255, 0, 0);
		private int markerAlpha = 150;
		private int borderSize = 2;

		@ConfigItem(
			key = "markerLabel",
			name = "Label",
			description = "Text shown above the selected marker. Leave empty for none.",
			section = "Selected marker",
			maxLength = 24
		)
		public String getMarkerLabel()
		{
			return markerLabel;
		}

		public void setMarkerLabel(String markerLabel)
		{
			this.markerLabel = markerLabel;
		}

		@ConfigItem(
			key = "markerColor",
			name = "Color",
			description = "New markers use the last color chosen.",
			section = "Selected marker"
		)
		public Color getMarkerColor()
		{
			return markerColor;
		}

		public void setMarkerColor(Color markerColor)
		{
			this.markerColor = markerColor;
		}

		@ConfigItem(
			key = "markerAlpha",
			name = "Fill opacity",
			description = "0 leaves only the outline; 255 is solid.",
			section = "Selected marker",
			min = 0,
			max = 255
		)
		public int getMarkerAlpha()
		{
			return markerAlpha;
		}

		public void setMarkerAlpha(int markerAlpha)
		{
			this.markerAlpha = markerAlpha;
		}

		@ConfigItem(
			key = "borderSize",
			name = "Border width",
			section = "Selected marker",
			min = 0,
			max = 20,
			units = "px"
		)
		public int getBorderSize()
		{
			return borderSize;
		}

		public void setBorderSize(int borderSize)
		{
			this.borderSize = borderSize;
		}
	}
}
