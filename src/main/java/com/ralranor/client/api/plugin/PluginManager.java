/*
 * Finds Plugin classes in a package, builds each with its loaded config, and keeps each plugin's
 * running state in line with four conditions. Those conditions are: the manager is started,
 * plugins are allowed globally, the plugin is enabled (by saved choice or by its annotation
 * default), and it has no recorded error. Every state change goes through apply, which calls start
 * or stop. These register or unregister the plugin on the shared EventBus while holding the
 * plugin's monitor, the same lock the bus takes around each dispatch. Listeners hear of state
 * changes after the manager's lock is released.
 */
package com.ralranor.client.api.plugin;

import com.ralranor.client.api.config.ConfigItemDescriptor;
import com.ralranor.client.api.config.ConfigManager;
import com.ralranor.client.api.event.ConfigChangedEvent;
import com.ralranor.client.api.event.EventBus;
import com.ralranor.client.api.util.ClassScanner;

import java.awt.EventQueue;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PluginManager {

    public interface Listener {
        void pluginStateChanged();

        void configChanged(PluginEntry entry, String key);
    }

    /**
     * How many event-handler failures one run may reach before the plugin is shut down; every
     * successful start resets the count.
     */
    private static final int MAX_EVENT_ERRORS = 100;

    /**
     * Sorted by order, then by case-insensitive name, at the end of each loadPlugins call.
     */
    private final List<PluginEntry> plugins = new ArrayList<>();
    /**
     * Also maps a failing bus listener back to its entry in onEventError, because start registers
     * the plugin instance itself.
     */
    private final Map<Class<?>, PluginEntry> byClass = new HashMap<>();
    /**
     * Routes ConfigChangedEvent to listeners by group; a later plugin with the same group replaces
     * the earlier one.
     */
    private final Map<String, PluginEntry> byConfigGroup = new HashMap<>();
    /**
     * Sends dispatch failures to onEventError, which counts them per plugin, instead of the bus's
     * default printing handler.
     */
    private final EventBus eventBus = new EventBus(this::onEventError);
    private final ConfigManager configManager;
    private final PluginSettings settings;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Until startPlugins sets this, apply never starts anything.
     */
    private boolean started;
    /**
     * Volatile and read once in openSettings, so it may be replaced from any thread.
     */
    private volatile Consumer<PluginEntry> settingsOpener;

    public PluginManager(String configDirectory) {
        configManager = new ConfigManager(configDirectory);
        // The global allow flag and the per-plugin enabled choices come from the same config
        // directory as the plugin configs.
        settings = configManager.load(PluginSettings.class);
    }

    /**
     * Safe to repeat: classes already in byClass are skipped, so a later scan adds only new
     * plugins. Loading only builds entries; nothing runs until startPlugins.
     */
    public synchronized void loadPlugins(String basePackage) {
        List<Class<?>> found = ClassScanner.find(basePackage);

        for (Class<?> clazz : found) {
            if (!Plugin.class.isAssignableFrom(clazz) || clazz.isInterface()
                    || Modifier.isAbstract(clazz.getModifiers()) || byClass.containsKey(clazz)) {
                continue;
            }
            if (!clazz.isAnnotationPresent(PluginInfo.class)) {
                System.err.println("[Plugins] Plugin class missing @PluginInfo annotation: " + clazz.getSimpleName());
                continue;
            }
            try {
                // Requires a no-argument constructor. Any failure, including linkage errors from
                // missing classes, skips just this class and keeps loading the rest.
                Plugin plugin = (Plugin) clazz.getDeclaredConstructor().newInstance();
                PluginEntry entry = new PluginEntry(plugin, configManager.loadConfigFor(plugin));
                plugins.add(entry);
                byClass.put(clazz, entry);
                if (entry.getConfigGroup() != null) {
                    byConfigGroup.put(entry.getConfigGroup(), entry);
                }
            } catch (Exception | LinkageError e) {
                System.err.println("[Plugins] Failed to load plugin " + clazz.getSimpleName() + ": " + e);
                e.printStackTrace();
            }
        }

        // Example: orders and names (100 "beta", 50 "Zed", 100 "Alpha") sort to Zed, Alpha, beta.
        plugins.sort(Comparator
                .comparingInt(PluginEntry::getOrder)
                .thenComparing(PluginEntry::getName, String.CASE_INSENSITIVE_ORDER));

        System.out.println("[Plugins] Loaded " + plugins.size() + " plugin(s) from " + basePackage);
    }

    /**
     * Listeners are notified after the synchronized block, so their callbacks never run while this
     * manager's lock is held.
     */
    public void startPlugins() {
        synchronized (this) {
            started = true;
            for (PluginEntry entry : plugins) {
                apply(entry);
            }
        }
        fireStateChanged();
    }

    /**
     * With started false, apply stops every running plugin, while saved enabled choices stay
     * untouched.
     */
    public void stopPlugins() {
        synchronized (this) {
            started = false;
            for (PluginEntry entry : plugins) {
                apply(entry);
            }
        }
        fireStateChanged();
    }

    /**
     * Re-applies each plugin once the profile has switched. After the lock is released it fires
     * the reload, then posts a keyless ConfigChangedEvent for every config group, so subscribers
     * and listeners re-read all values.
     */
    public void switchProfile(String folder) {
        synchronized (this) {
            configManager.switchProfile(folder);
            for (PluginEntry entry : plugins) {
                apply(entry);
            }
        }
        configManager.fireReloaded();
        for (PluginEntry entry : plugins) {
            if (entry.getConfigGroup() != null) {
                triggerEvent(new ConfigChangedEvent(entry.getConfigGroup(), null, null, null));
            }
        }
        fireStateChanged();
        System.out.println("[Plugins] Using the settings of " + folder);
    }

    public boolean isPluginsAllowed() {
        return settings.isAllowPlugins();
    }

    public void setPluginsAllowed(boolean allow) {
        synchronized (this) {
            // Does nothing if the flag already matches, so nothing is saved or re-applied.
            if (settings.isAllowPlugins() == allow) {
                return;
            }
            settings.setAllowPlugins(allow);
            configManager.save(settings);
            System.out.println("[Plugins] Plugins " + (allow ? "allowed" : "paused"));
            for (PluginEntry entry : plugins) {
                if (allow) {
                    // Allowing again clears every recorded error, which gives plugins stopped by
                    // failures a fresh start attempt.
                    entry.setError(null);
                }
                apply(entry);
            }
        }
        fireStateChanged();
    }

    public boolean isPluginEnabled(Class<? extends Plugin> pluginClass) {
        PluginEntry entry = byClass.get(pluginClass);
        return entry != null && isPluginEnabled(entry);
    }

    /**
     * A saved choice wins over the annotation default. For example, enabledByDefault=false with a
     * saved true means enabled.
     */
    public boolean isPluginEnabled(PluginEntry entry) {
        Boolean saved = settings.getEnabled(entry.getId());
        return saved != null ? saved : entry.isEnabledByDefault();
    }

    /**
     * Saves the choice before applying it. Enabling clears a recorded error so a failed plugin is
     * retried; disabling leaves the error in place for display.
     */
    public void setPluginEnabled(PluginEntry entry, boolean enabled) {
        synchronized (this) {
            settings.setEnabled(entry.getId(), enabled);
            configManager.save(settings);
            if (enabled) {
                entry.setError(null);
            }
            apply(entry);
        }
        fireStateChanged();
    }

    public void setPluginEnabled(Class<? extends Plugin> pluginClass, boolean enabled) {
        PluginEntry entry = byClass.get(pluginClass);
        if (entry != null) {
            setPluginEnabled(entry, enabled);
        }
    }

    /**
     * Active means actually running, not merely enabled. An enabled plugin with a recorded error
     * is not active.
     */
    public boolean isPluginActive(Class<? extends Plugin> pluginClass) {
        PluginEntry entry = byClass.get(pluginClass);
        return entry != null && entry.isRunning();
    }

    /**
     * The only place that starts or stops a plugin. A plugin already in the desired state is left
     * alone, so calling this repeatedly is harmless.
     */
    private void apply(PluginEntry entry) {
        boolean shouldRun = started && settings.isAllowPlugins()
                && isPluginEnabled(entry) && entry.getError() == null;
        if (shouldRun && !entry.isRunning()) {
            start(entry);
        } else if (!shouldRun && entry.isRunning()) {
            stop(entry);
        }
    }

    /**
     * onStart runs under the plugin's monitor, which EventBus.post also takes, so no event reaches
     * the plugin mid-start. On failure the recorded error stops apply from retrying until it is
     * cleared, and onStop gets a chance to undo partial setup. The plugin is registered on the bus
     * only after onStart succeeds.
     */
    private void start(PluginEntry entry) {
        Plugin plugin = entry.getPlugin();
        synchronized (plugin) {
            try {
                plugin.onStart();
            } catch (Exception | LinkageError e) {
                entry.setError("Failed to start: " + e);
                System.err.println("[Plugins] " + entry.getName() + " failed to start: " + e);
                e.printStackTrace();
                try {
                    plugin.onStop();
                } catch (Exception | LinkageError cleanupError) {
                    System.err.println("[Plugins] " + entry.getName()
                            + " also failed to clean up: " + cleanupError);
                }
                return;
            }
            eventBus.register(plugin);
            // Each run starts with a fresh error budget.
            entry.resetEventErrors();
            entry.setRunning(true);
        }
        System.out.println("[Plugins] Started " + entry.getName());
    }

    /**
     * Clears running and unregisters before onStop, all under the plugin's monitor, so no handler
     * runs during or after onStop. An onStop failure is only logged; the plugin still counts as
     * stopped.
     */
    private void stop(PluginEntry entry) {
        Plugin plugin = entry.getPlugin();
        synchronized (plugin) {
            entry.setRunning(false);
            eventBus.unregister(plugin);
            try {
                plugin.onStop();
            } catch (Exception | LinkageError e) {
                System.err.println("[Plugins] " + entry.getName() + " failed to stop cleanly: " + e);
                e.printStackTrace();
            }
        }
        System.out.println("[Plugins] Stopped " + entry.getName());
    }

    private void onEventError(Object listener, Method method, Throwable error) {
        // The bus listener is the plugin instance itself, so its class finds the entry; an unknown
        // listener is only logged.
        PluginEntry entry = byClass.get(listener.getClass());
        String where = listener.getClass().getSimpleName() + "." + method.getName();

        if (entry == null) {
            System.err.println("[Plugins] Error in " + where + ": " + error);
            error.printStackTrace();
            return;
        }

        int count = entry.recordEventError();
        // Only the first failure of a run is printed, to avoid flooding the log; the count keeps
        // rising silently.
        if (count == 1) {
            System.err.println("[Plugins] " + entry.getName() + " threw in " + where + ": " + error);
            error.printStackTrace();
        }
        // Equality, not >=, so exactly one shutdown is scheduled per run. The shutdown is deferred
        // to the AWT event thread and re-checks isRunning, since the plugin may have stopped
        // meanwhile. The recorded error then keeps apply from restarting it.
        if (count == MAX_EVENT_ERRORS) {
            String reason = "Stopped after repeated errors: " + error;
            EventQueue.invokeLater(() -> {
                synchronized (this) {
                    if (!entry.isRunning()) {
                        return;
                    }
                    entry.setError(reason);
                    System.err.println("[Plugins] " + entry.getName() + " stopped after "
                            + MAX_EVENT_ERRORS + " errors");
                    stop(entry);
                }
                fireStateChanged();
            });
        }
    }

    /**
     * Writes only when the new value differs by equals, but persist saves regardless. For example,
     * setting 5 over 5 with persist true saves and posts nothing. A change posts an event carrying
     * the old and new values after any save.
     */
    public void setConfigValue(PluginEntry entry, ConfigItemDescriptor item, Object value, boolean persist) {
        Object config = entry.getConfig();
        Object oldValue = item.get(config);
        boolean changed = !Objects.equals(oldValue, value);
        if (changed) {
            item.set(config, value);
        }
        if (persist) {
            configManager.save(config);
        }
        if (changed) {
            triggerEvent(new ConfigChangedEvent(entry.getConfigGroup(), item.getKey(), oldValue, value));
        }
    }

    /**
     * Does nothing for plugins without config. The keyless event tells listeners that any key may
     * have changed.
     */
    public void resetConfig(PluginEntry entry) {
        Object config = entry.getConfig();
        if (config == null) {
            return;
        }
        configManager.resetToDefaults(config);
        configManager.save(config);
        System.out.println("[Plugins] Reset settings of " + entry.getName());
        triggerEvent(new ConfigChangedEvent(entry.getConfigGroup(), null, null, null));
    }

    public void saveConfig(Object config) {
        configManager.save(config);
    }

    /**
     * Plugin subscribers see the event first. Then, for a ConfigChangedEvent whose group belongs
     * to a loaded plugin, each listener gets the key, which is null after a reset or profile
     * switch.
     */
    public void triggerEvent(Object event) {
        eventBus.post(event);
        if (event instanceof ConfigChangedEvent) {
            PluginEntry entry = byConfigGroup.get(((ConfigChangedEvent) event).getConfigGroup());
            if (entry != null) {
                for (Listener listener : listeners) {
                    listener.configChanged(entry, ((ConfigChangedEvent) event).getKey());
                }
            }
        }
    }

    public boolean hasSubscribers(Class<?> eventType) {
        return eventBus.hasSubscribers(eventType);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void fireStateChanged() {
        for (Listener listener : listeners) {
            listener.pluginStateChanged();
        }
    }

    public PluginEntry getEntry(Class<? extends Plugin> pluginClass) {
        return byClass.get(pluginClass);
    }

    public void setSettingsOpener(Consumer<PluginEntry> opener) {
        this.settingsOpener = opener;
    }

    /**
     * Returns false when no opener is set. Otherwise it queues the opener on the AWT event thread
     * and returns true before the opener runs.
     */
    public boolean openSettings(PluginEntry entry) {
        Consumer<PluginEntry> opener = settingsOpener;
        if (opener == null) {
            return false;
        }
        EventQueue.invokeLater(() -> opener.accept(entry));
        return true;
    }

    /**
     * A read-only live view in sorted order; it reflects plugins added by later loads.
     */
    public List<PluginEntry> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }
}
