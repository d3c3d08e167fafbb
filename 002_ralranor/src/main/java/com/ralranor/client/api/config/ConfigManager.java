/*
 * Keeps plugin config objects as pretty-printed JSON, one file per group in a directory created if
 * absent. loadConfigFor finds the plugin's config field by reflection, serves the object from the
 * in-memory cache by group name or else reads the file or builds and saves a default, then assigns
 * it to that field. save writes a file and refreshes the cache; getConfig reads only the cache, so
 * it returns null for groups not yet loaded or saved.
 */
package com.ralranor.client.api.config;

import com.ralranor.client.api.plugin.Plugin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ConfigManager {
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File configDir;
    /**
     * Keyed by group name only, so plugins whose config types share a ConfigGroup value are handed
     * whichever object was cached first.
     */
    private final Map<String, Object> configCache = new HashMap<>();

    public ConfigManager(String configDirectory) {
        this.configDir = new File(configDirectory);
        if (!configDir.exists()) configDir.mkdirs();
    }

    public Object loadConfigFor(Plugin plugin) {
        if(plugin == null) return null;
        Class<?> pluginClass = plugin.getClass();
        Field configField = null;

        // Only fields declared on the plugin's own class are scanned, and the first whose type
        // carries @ConfigGroup wins; getDeclaredFields guarantees no particular order.
        for(Field field : pluginClass.getDeclaredFields()) {
            if(field.getType().isAnnotationPresent(ConfigGroup.class)) {
                configField = field;
                break;
            }
        }

        if (configField == null) return null;
        Class<?> configClass = configField.getType();
        ConfigGroup configGroup = configClass.getAnnotation(ConfigGroup.class);
        String groupName = configGroup.value();

        if(configCache.containsKey(groupName)) {
            Object cachedConfig = configCache.get(groupName);
            injectConfig(plugin, configField, cachedConfig);
            return cachedConfig;
        }
        File configFile = new File(configDir, groupName + ".json");
        Object config = null;

        try {
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    config = gson.fromJson(reader, configClass);
                }
            }

            // A missing file, or one Gson reads as null such as an empty file, falls through to a
            // no-arg default that is written out at once.
            if (config == null) {
                config = configClass.getDeclaredConstructor().newInstance();
                save(config);
            }

            configCache.put(groupName, config);
            injectConfig(plugin, configField, config);
            return config;

        } catch (Exception e) {
            System.err.println("Error loading config for " + pluginClass.getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();

            // Any read or construction failure still yields a fresh default, cached and injected
            // but not saved, so the unreadable file stays on disk; null results only if the class
            // cannot be instantiated.
            try {
                config = configClass.getDeclaredConstructor().newInstance();
                configCache.put(groupName, config);
                injectConfig(plugin, configField, config);
                return config;
            } catch(Exception ex) {return null;}

        }
    }

    public void save(Object config) {
        if (config == null) return;
        Class<?> configClass = config.getClass();

        if (!configClass.isAnnotationPresent(ConfigGroup.class)) {
            System.err.println("Config class must be annotated with @ConfigGroup: " + configClass.getSimpleName());
            return;
        }

        ConfigGroup configGroup = configClass.getAnnotation(ConfigGroup.class);
        String groupName = configGroup.value();

        File configFile = new File(configDir, groupName + ".json");

        try (FileWriter writer = new FileWriter(configFile)) {
            gson.toJson(config, writer);
            configCache.put(groupName, config);
        } catch (Exception e) {
            System.err.println("Error saving config " + groupName + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    public Object getConfig(String groupName) {
        return configCache.get(groupName);
    }

    private void injectConfig(Plugin plugin, Field configField, Object config) {
        try {
            // setAccessible lets private fields be assigned; failures are logged and swallowed,
            // leaving the field unchanged.
            configField.setAccessible(true);
            configField.set(plugin, config);
        } catch (Exception e) {
            System.err.println("Error injecting config into plugin: " + e.getMessage());
        }
    }
}
