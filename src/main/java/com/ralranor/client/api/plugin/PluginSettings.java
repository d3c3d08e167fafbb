/*
 * Holds the global switch that allows or pauses all plugins, and per-plugin enabled choices keyed
 * by plugin id. These are persisted as the "plugins" config group. A null map is tolerated: reads
 * return null and the first write creates it.
 */
package com.ralranor.client.api.plugin;

import com.ralranor.client.api.config.ConfigGroup;

import java.util.LinkedHashMap;
import java.util.Map;

@ConfigGroup("plugins")
public class PluginSettings {
    private boolean allowPlugins = true;
    private Map<String, Boolean> enabled = new LinkedHashMap<>();

    public boolean isAllowPlugins() {
        return allowPlugins;
    }

    public void setAllowPlugins(boolean allowPlugins) {
        this.allowPlugins = allowPlugins;
    }

    public Boolean getEnabled(String pluginId) {
        // Null means no saved choice, so PluginManager falls back to the annotation default.
        return enabled == null ? null : enabled.get(pluginId);
    }

    public void setEnabled(String pluginId, boolean value) {
        if (enabled == null) {
            enabled = new LinkedHashMap<>();
        }
        enabled.put(pluginId, value);
    }
}
