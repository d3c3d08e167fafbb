/*
 * Starts the client's plugins against a temporary config folder and checks them through the shared
 * PluginManager that Client.getPluginManager returns. Each test calls start, which makes a new
 * Client and starts plugins from that folder. After each test, stop halts them so the next test
 * begins with none running. Settings are changed and read through the entry's ConfigItemDescriptor
 * found by key, the same route for every kind of value. A second start within one test reads back
 * what the first start saved in the folder.
 */
package com.ralranor.client;

import com.ralranor.client.api.config.ConfigItemDescriptor;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginManager;
import com.ralranor.client.plugins.FPSCounterPlugin;
import com.ralranor.client.plugins.TileMarkerEditor;
import com.ralranor.client.plugins.entityhighlighter.EntityHighlighter;
import com.ralranor.client.plugins.fade.RegionFade;
import com.ralranor.client.plugins.fade.RegionFadePlugin;
import com.ralranor.graphics.model.Model;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The nine plugins as the client starts them: their switches, the master switch and their settings. */
class PluginSettingsTest {

    /**
     * JUnit gives each test a fresh empty folder, so no saved setting carries from one test to the
     * next.
     */
    @TempDir
    Path config;

    @AfterEach
    void stop() {
        // The manager is reached statically, so plugins left running here would still be running
        // when the next test starts.
        Client.getPluginManager().stopPlugins();
    }

    private PluginManager start() {
        // The Client object is not kept; the manager is read back through the static getter.
        new Client().startPlugins(config.toString());
        return Client.getPluginManager();
    }

    @Test
    void pluginsStartAsTheyDefaultAndTheirSwitchStartsAndStopsThem() {
        PluginManager plugins = start();
        // Nine plugins are registered, so adding or removing one changes this count.
        assertEquals(9, plugins.getPlugins().size());
        for (PluginEntry entry : plugins.getPlugins()) {
            // The plugin's name is the failure message, so a mismatch shows which plugin started
            // wrong.
            assertEquals(entry.isEnabledByDefault(), entry.isRunning(), entry.getName());
        }

        plugins.setPluginEnabled(EntityHighlighter.class, true);
        assertTrue(Client.isPluginActive(EntityHighlighter.class));
        // Switching EntityHighlighter on sets Model's static projectionListener and switching it
        // off clears it to null, so that static follows the switch.
        assertNotNull(Model.projectionListener);

        plugins.setPluginEnabled(EntityHighlighter.class, false);
        assertFalse(Client.isPluginActive(EntityHighlighter.class));
        assertNull(Model.projectionListener);
    }

    @Test
    void allowPluginsOffPausesEveryPlugin() {
        PluginManager plugins = start();
        // The master switch stops every plugin; switching it back on restarts RegionFadePlugin and
        // sets RegionFade.enabled again.
        plugins.setPluginsAllowed(false);
        assertTrue(plugins.getPlugins().stream().noneMatch(PluginEntry::isRunning));
        assertFalse(RegionFade.enabled);

        plugins.setPluginsAllowed(true);
        assertTrue(Client.isPluginActive(RegionFadePlugin.class));
        assertTrue(RegionFade.enabled);
    }

    @Test
    void aSettingOfEachKindIsSavedAndReadBackAfterARestart() {
        PluginManager plugins = start();
        set(plugins, FPSCounterPlugin.class, "showBackground", false);
        set(plugins, FPSCounterPlugin.class, "xPosition", 250);
        set(plugins, FPSCounterPlugin.class, "textColor", new Color(0x123456));
        set(plugins, RegionFadePlugin.class, "fadeSpeed", "Slow");
        set(plugins, TileMarkerEditor.class, "markerLabel", "Bank");
        // Choosing "Slow" sets RegionFade.speed to 1.6 at once, before any restart.
        assertEquals(1.6f, RegionFade.speed);
        // Each plugin saves to its own JSON file in the config folder, under the names checked
        // here.
        assertTrue(Files.exists(config.resolve("fpscounter.json")));
        assertTrue(Files.exists(config.resolve("regionfade.json")));
        assertTrue(Files.exists(config.resolve("tileMarkerEditor.json")));

        // Stopping and starting again makes the new manager load the values from those files
        // rather than from memory.
        plugins.stopPlugins();
        PluginManager restarted = start();
        assertEquals(false, get(restarted, FPSCounterPlugin.class, "showBackground"));
        assertEquals(250, get(restarted, FPSCounterPlugin.class, "xPosition"));
        assertEquals(new Color(0x123456), get(restarted, FPSCounterPlugin.class, "textColor"));
        assertEquals("Slow", get(restarted, RegionFadePlugin.class, "fadeSpeed"));
        assertEquals("Bank", get(restarted, TileMarkerEditor.class, "markerLabel"));
        // The restart applies the saved "Slow" to RegionFade.speed as well, not only to the stored
        // setting.
        assertEquals(1.6f, RegionFade.speed);
    }

    @Test
    void resetPutsTheDefaultsBackAndSavesThem() {
        PluginManager plugins = start();
        set(plugins, RegionFadePlugin.class, "fadeSpeed", "Fast");
        // Reset sets "Normal", which gives a speed of 1, and writes it, so the restart below reads
        // "Normal" instead of the earlier "Fast".
        plugins.resetConfig(plugins.getEntry(RegionFadePlugin.class));
        assertEquals("Normal", get(plugins, RegionFadePlugin.class, "fadeSpeed"));
        assertEquals(1f, RegionFade.speed);

        plugins.stopPlugins();
        assertEquals("Normal", get(start(), RegionFadePlugin.class, "fadeSpeed"));
    }

    private static void set(PluginManager plugins, Class<? extends Plugin> plugin, String key, Object value) {
        PluginEntry entry = plugins.getEntry(plugin);
        plugins.setConfigValue(entry, item(entry, key), value, true);
    }

    private static Object get(PluginManager plugins, Class<? extends Plugin> plugin, String key) {
        PluginEntry entry = plugins.getEntry(plugin);
        // The descriptor reads its value out of the entry's config object.
        return item(entry, key).get(entry.getConfig());
    }

    private static ConfigItemDescriptor item(PluginEntry entry, String key) {
        // The first descriptor with this key is used; an unknown key throws NoSuchElementException
        // and fails the test.
        return entry.getSettings().stream().filter(i -> i.getKey().equals(key)).findFirst().orElseThrow();
    }
}
