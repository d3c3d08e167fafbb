package com.ralranor.client.plugins.overlaymover;

import com.ralranor.client.Client;
import com.ralranor.client.OverlayLayout;
import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItem;
import com.ralranor.client.api.config.ConfigItemDescriptor;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginInfo;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.api.ui.CustomSettingsSection;

import java.util.Locale;

/**
 * Makes the game's overlays movable, and lets the player fold them behind a tab or switch
 * them off from the settings section or with the {@code ::overlays} command.
 */
@PluginInfo(
		name = "Overlay Mover",
		description = "Drag your slayer counters, potion timers and other overlays to where you want them.",
		enabledByDefault = true,
		order = 7,
		author = "Alden Reeve"
)
public class OverlayMoverPlugin implements Plugin, CustomSettingsSection {

	/** Settings of this plugin, kept under their own config group. */
	@ConfigGroup(OverlayMoverConfig.GROUP)
	public static class OverlayMoverConfig {

		static final String GROUP = "overlaymover";

		private boolean moveOverlays = false;

		@ConfigItem(
				key = "moveOverlays",
				name = "Move overlays",
				description = "Shows every overlay as a box you can drag on the game screen. They can't overlap"
						+ " each other or go over the map, side panel or chat box. Same as typing ::overlays.",
				section = "Layout"
		)
		public boolean isMoveOverlays() {
			return moveOverlays;
		}

		public void setMoveOverlays(boolean moveOverlays) {
			this.moveOverlays = moveOverlays;
		}

		private String potionLayout = "2 columns, 5 rows";

		@ConfigItem(
				key = "potionLayout",
				name = "Potion timer shape",
				description = "The room potion timers take up. More active potions than fit show as"
						+ " \"+N\" on the last tile.",
				section = "Layout",
				options = {
						"2 columns, 5 rows",
						"1 column, 5 rows",
						"5 columns, 1 row",
						"5 columns, 2 rows"
				}
		)
		public String getPotionLayout() {
			return potionLayout;
		}

		public void setPotionLayout(String potionLayout) {
			this.potionLayout = potionLayout;
		}
	}

	private OverlayMoverConfig config;

	@Override
	public void onStart() {
		PluginManager pluginManager = Client.getPluginManager();

		// The layout gets the config manager and a way to switch moving off.
		OverlayLayout.start(pluginManager.getConfigManager(), () -> setMoving(false));

		// Moving always starts switched off.
		config.setMoveOverlays(false);

		apply();
	}

	@Override
	public void onStop() {
		OverlayLayout.stop();
	}

	@Subscribe
	public void onConfigChanged(ConfigChangedEvent event) {
		// A change without a key also switches moving off.
		if (!OverlayMoverConfig.GROUP.equals(event.getConfigGroup())) {
			return;
		}

		if (event.getKey() == null) {
			config.setMoveOverlays(false);
		}

		apply();
	}

	/**
	 * Any value not listed, including null, falls back to 2 columns by 5 rows, which is also the
	 * default.
	 */
	private void apply() {
		String value = config.getPotionLayout();

		if ("1 column, 5 rows".equals(value)) {
			OverlayLayout.setPotionLayout(1, 5);
		} else if ("5 columns, 1 row".equals(value)) {
			OverlayLayout.setPotionLayout(5, 1);
		} else if ("5 columns, 2 rows".equals(value)) {
			OverlayLayout.setPotionLayout(5, 2);
		} else {
			OverlayLayout.setPotionLayout(2, 5);
		}

		// The potion layout is set before editing is switched on or off.
		OverlayLayout.setEditing(config.isMoveOverlays());
	}

	// ---- plugin panel -----------------------------------------------------

	@Override
	public String getSettingsSectionTitle() {
		return "Overlays";
	}

	@Override
	public CustomSettingsSection.Section createSettingsSection(PluginManager pluginManager, PluginEntry entry, int width) {
		// Initialised before the section is built, because the section reads the overlay count and
		// state from OverlayLayout.
		OverlayLayout.init(pluginManager.getConfigManager());
		return new OverlayListSection(width);
	}

	// ---- state and commands ----------------------------------------------

	/** Switches moving on or off through the plugin's "moveOverlays" setting; does nothing
		while the plugin has no entry. */
	public static void setMoving(boolean moving) {
		PluginManager pluginManager = Client.getPluginManager();
		PluginEntry entry = pluginManager == null ? null : pluginManager.getEntry(OverlayMoverPlugin.class);

		if (entry == null) {
			return;
		}

		// Looks the setting up by its key, so it must match the key on isMoveOverlays.
		for (ConfigItemDescriptor item : entry.getSettings()) {
			if (item.getKey().equals("moveOverlays")) {
				pluginManager.setConfigValue(entry, item, moving, true);
			}
		}
	}

	/** Handles {@code ::overlays}; returns whether the command was consumed. */
	public static boolean handleCommand(String command) {
		// Both "::overlays" and "::overlay" are accepted, regardless of case and surrounding
		// spaces.
		String trimmed = command.trim().toLowerCase(Locale.ROOT);

		if (!trimmed.equals("::overlays") && !trimmed.equals("::overlay")) {
			return false;
		}

		if (!OverlayLayout.isEnabled()) {
			Client.instance.pushMessage("Switch on the Overlay Mover plugin first.", 0, "");
			return true;
		}

		// Toggles moving through the setting, so the config and the layout change together.
		setMoving(!OverlayLayout.isEditing());
		return true;
	}

}
