package com.ralranor.client.api.ui;

import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginManager;

import javax.swing.JComponent;

/**
 * A settings dialog section provided by a plugin.
 */
public interface CustomSettingsSection {

    /** Title of this plugin's settings section. */
    String getSettingsSectionTitle();

    /**
     * Builds the section for this plugin.
     */
    Section createSettingsSection(PluginManager plugins, PluginEntry entry, int width);

    /**
     * One built section: its component, and hooks to refresh and dispose it.
     */
    interface Section {

        /**
         * The component that is placed in the settings dialog.
         */
        JComponent getComponent();

        /**
         * Reloads the section's shown state.
         */
        void refresh();

        /**
         * Releases what the section holds once it is no longer shown.
         */
        void dispose();

    }

}
