/*
 * Joins a plugin instance with its @PluginInfo metadata, its optional config object and the
 * config's group name and item descriptors, all fixed when the entry is built. The mutable part is
 * what PluginManager maintains: whether the plugin is running, the error that blocks it from
 * starting, and a count of event-handler failures in the current run. The package-private setters
 * keep that state writable only by the manager.
 */
package com.ralranor.client.api.plugin;

import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItemDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class PluginEntry {
    private final Plugin plugin;
    private final PluginInfo info;
    private final Object config;
    private final String configGroup;
    private final List<ConfigItemDescriptor> settings;

    private volatile boolean running;
    private volatile String error;
    private final AtomicInteger eventErrors = new AtomicInteger();

    PluginEntry(Plugin plugin, Object config) {
        this.plugin = plugin;
        // Null if the class lacks @PluginInfo. PluginManager only builds entries for annotated
        // classes, because every metadata getter here dereferences it.
        this.info = plugin.getClass().getAnnotation(PluginInfo.class);
        this.config = config;
        // A non-null config is required to carry @ConfigGroup. A null config leaves the group null
        // and the settings list empty.
        this.configGroup = config == null ? null : config.getClass().getAnnotation(ConfigGroup.class).value();
        this.settings = config == null
                ? Collections.emptyList()
                : ConfigItemDescriptor.of(config.getClass());
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * The simple class name serves as the key for saved enabled choices in PluginSettings, so
     * renaming the class loses that choice.
     */
    public String getId() {
        return plugin.getClass().getSimpleName();
    }

    public String getName() {
        return info.name();
    }

    public String getDescription() {
        return info.description();
    }

    public boolean isEnabledByDefault() {
        return info.enabledByDefault();
    }

    public int getOrder() {
        return info.order();
    }

    public boolean isBeta() {
        return info.beta();
    }

    public String getAuthor() {
        return info.author();
    }

    public Object getConfig() {
        return config;
    }

    public String getConfigGroup() {
        return configGroup;
    }

    public List<ConfigItemDescriptor> getSettings() {
        return settings;
    }

    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    public String getError() {
        return error;
    }

    void setError(String error) {
        this.error = error;
    }

    /**
     * Returns the count after incrementing. PluginManager logs only when it reaches 1 and stops
     * the plugin when it reaches its limit.
     */
    int recordEventError() {
        return eventErrors.incrementAndGet();
    }

    void resetEventErrors() {
        eventErrors.set(0);
    }
}
