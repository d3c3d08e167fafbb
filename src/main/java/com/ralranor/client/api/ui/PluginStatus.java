package com.ralranor.client.api.ui;

import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginManager;

import java.awt.Color;

/**
 * A plugin's state as a row shows it: an error wins, then whether it is switched
 * off, then whether it is actually running.
 */
enum PluginStatus {
    RUNNING("Running", Theme.RUNNING),
    OFF("Off", Theme.TEXT_FAINT),
    PAUSED("Paused", Theme.PAUSED),
    ERROR("Error", Theme.ERROR);

    final String label;
    final Color color;

    PluginStatus(String label, Color color) {
        this.label = label;
        this.color = color;
    }

    /**
     * Order matters: an error shows even when the plugin is off, and PAUSED means switched on but
     * not running.
     */
    static PluginStatus of(PluginManager manager, PluginEntry entry) {
        if (entry.getError() != null) return ERROR;
        if (!manager.isPluginEnabled(entry)) return OFF;
        return entry.isRunning() ? RUNNING : PAUSED;
    }
}
