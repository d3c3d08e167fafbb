/*
 * Loot tracker plugin. On start it passes LootTrackerLink the "profiles" folder under the config
 * base directory and the configured history size, and on stop it calls LootTrackerLink.stop(). The
 * size lives in LootTrackerConfig and changes through config events or by cycling it from the
 * settings panel. Both paths push the new size to the current history when one exists.
 */
package com.ralranor.client.plugins.loottracker;

import com.ralranor.client.Client;
import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginInfo;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.api.ui.CustomSettingsSection;

import java.io.File;

/**
 * Keeps a history of rewards and their value, with a settings section to show it.
 */
@PluginInfo(name = "Loot Tracker", description = "Keeps a history of your drops, chests, boxes and other rewards, with their value in Mob Tickets.",
        enabledByDefault = true, order = 6, author = "Tovan")
public class LootTracker implements Plugin, CustomSettingsSection {

    /** History sizes offered in the settings panel */
    private static final int[] LIMITS = new int[]{250, 500, 1000, 2500, 5000};

    private LootTrackerConfig config;

    @Override
    public void onStart() {
        PluginManager manager = Client.getPluginManager();
        File profiles = new File(manager.getConfigManager().getBaseDir(), "profiles");
        LootTrackerLink.start(profiles, config.historyLimit);
    }

    @Override
    public void onStop() {
        LootTrackerLink.stop();
    }

    @Subscribe
    public void onConfigChanged(ConfigChangedEvent event) {
        // Events from other plugins' groups are ignored; setLimit also returns early when the size
        // is unchanged.
        if (!LootTrackerConfig.GROUP.equals(event.getConfigGroup()))
            return;

        LootHistory history = LootTrackerLink.history();
        if (history != null)
            history.setLimit(config.historyLimit);
    }

    @Override
    public String getSettingsSectionTitle() {
        return "Loot";
    }

    @Override
    public CustomSettingsSection.Section createSettingsSection(PluginManager manager, PluginEntry entry, int width) {
        return new LootPanel(this, width);
    }

    int getHistoryLimit() {
        return config.historyLimit;
    }

    /** Steps to the next size, wrapping round; an unknown size starts over at the smallest */
    void cycleHistoryLimit() {
        // Example: 1000 matches index 2, so next is 2500; 5000 wraps to 250; a stored 300 matches
        // nothing, so it stays at 250.
        int next = LIMITS[0];
        for (int i = 0; i < LIMITS.length; i++) {
            if (LIMITS[i] == config.historyLimit)
                next = LIMITS[(i + 1) % LIMITS.length];
        }

        config.historyLimit = next;
        Client.getPluginManager().saveConfig(config);

        // A smaller size drops the oldest entries at once, but the history's lifetime totals stay
        // as they were.
        LootHistory history = LootTrackerLink.history();
        if (history != null)
            history.setLimit(next);
    }

    @ConfigGroup(LootTrackerConfig.GROUP)
    public static class LootTrackerConfig {
        static final String GROUP = "loottracker";

        /**
         * Default history size, one of LIMITS, so cycling starts from a known step.
         */
        int historyLimit = 1000;
    }
}
