package com.ralranor.client.api.config;

import com.ralranor.client.api.plugin.Plugin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads, caches and persists each config group's typed settings as pretty-printed
 * JSON ({@code <group>.json}) in the active profile directory. A corrupt/partial
 * file is backed up and falls back to valid defaults instead of breaking the plugin.
 */
public class ConfigManager {

    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            // serialize java.awt.Color as {"value": argb} so settings persist and restore cleanly
            .registerTypeAdapter(Color.class, new ColorAdapter())
            .create();

    private final File baseDir;
    /** the active profile directory; settings read/write here (=baseDir when default) */
    private File configDir;
    /** callbacks run by fireReloaded() (menu refresh) */
    private final List<Runnable> reloadListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> configCache = new HashMap<>();

    public ConfigManager(String configDirectory) {
        this.baseDir = new File(configDirectory);
        this.configDir = baseDir;
        // A failed mkdirs is only logged; later saves into the missing directory fail and are
        // logged too.
        if (!configDir.exists() && !configDir.mkdirs())
            System.err.println("[Plugins] Could not create config directory " + configDir.getAbsolutePath());
    }

    /** Finds the config-group field on a plugin, loads it from disk, injects it. */
    public Object loadConfigFor(Plugin plugin) {
        if(plugin == null) return null;
        Field configField = null;
        for (Field field : plugin.getClass().getDeclaredFields()) {
            // Takes the first declared field whose type carries @ConfigGroup; only fields declared
            // on the plugin's own class are checked, not inherited ones.
            if (field.getType().isAnnotationPresent(ConfigGroup.class)) {
                configField = field;
                break;
            }
        }

        if(configField == null) return null;
        // Returns the cached instance when the group is already loaded, so plugins sharing a group
        // get the same object.
        Object config = load(configField.getType());
        try {
            configField.setAccessible(true);
            // Injection failure is logged, but the loaded config is still returned and cached.
            configField.set(plugin, config);
        } catch (Exception e) {
            System.err.println("[Plugins] Could not inject config into "
                    + plugin.getClass().getSimpleName() + ": " + e);
        }
        return config;
    }

    /** Returns the config for {@code configClass} (loaded once, then cached). */
    public synchronized <T> T load(Class<T> configClass) {
        String group = groupOf(configClass);

        Object cached = configCache.get(group);
        // cast throws ClassCastException if a different class with the same group name was loaded
        // first.
        if (cached != null) return configClass.cast(cached);

        File file = fileFor(group);
        // If the active profile has no file for this group yet, read the base directory's
        // copy so existing settings carry over.
        File source = sourceFor(group);
        T config = null;
        if (source.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)) {
                config = gson.fromJson(reader, configClass);
            } catch (Exception e) {
                // The broken copy is written to the active profile even when the unreadable source
                // came from the base directory.
                File backup = new File(configDir, group + ".json.broken");
                try {
                    // The broken file is copied, not moved; it stays in place until a later save()
                    // overwrites it.
                    java.nio.file.Files.copy(source.toPath(), backup.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copyError) {
                    System.err.println("[Plugins] Could not back up " + file.getName() + ": " + copyError);
                }
                System.err.println("[Plugins] Could not read " + file.getName()
                        + ", using defaults (copy kept as " + backup.getName() + "): " + e);
            }
        }

        // Gson returns null for an empty file, which also falls back to defaults.
        if (config == null) config = newInstance(configClass);
        configCache.put(group, config);

        // Only materialize a missing file; existing settings are written back via save().
        if (!file.exists()) save(config);

        return config;
    }

    /** Persists {@code config} to its group's file. */
    public synchronized void save(Object config) {
        // A null config is ignored without logging.
        if (config == null) return;
        String group = groupOf(config.getClass());
        File file = fileFor(group);
        // Write to a temp file then atomically move over, so a crash or power loss mid-write
        // can't truncate the settings file (the next load would otherwise hit a parse error and
        // fall back to all defaults).
        File tmp = new File(configDir, group + ".json.tmp");
        // The temp name is fixed per group, so concurrent saves of one group are kept apart only
        // by this method's lock.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            gson.toJson(config, writer);
        } catch (IOException e) {
            System.err.println("[Plugins] Could not save " + file.getName() + ": " + e);
            tmp.delete();
            return;
        }
        try {
            java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            try {
                java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e2) {
                System.err.println("[Plugins] Could not save " + file.getName() + ": " + e2);
                tmp.delete();
                return;
            }
        } catch (IOException e) {
            System.err.println("[Plugins] Could not save " + file.getName() + ": " + e);
            tmp.delete();
            return;
        }
        // The saved object becomes the cache entry, even if it is not the instance load()
        // returned.
        configCache.put(group, config); // keep the live instance as the cached copy
    }

    /** Overwrites every field of the live {@code config} instance with its declared default. */
    public void resetToDefaults(Object config) {
        // The config class needs a no-arg constructor; a fresh instance supplies the field
        // initializer values as defaults.
        Object defaults = newInstance(config.getClass());
        for (Class<?> c = config.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Final fields cannot be set through reflection and keep their current values;
                // statics are shared and left alone.
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                try {
                    field.setAccessible(true);
                    field.set(config, field.get(defaults));
                } catch (IllegalAccessException e) {
                    System.err.println("[Plugins] Could not reset " + c.getSimpleName()
                            + "." + field.getName() + ": " + e);
                }
            }
        }
    }

    public synchronized Object getConfig(String group) {
        return configCache.get(group);
    }

    /** The base config directory. */
    public File getBaseDir() { return baseDir; }

    /**
     * The file to read {@code group}'s settings from: the group's own file in the active
     * profile when it exists, else the group's file in the base directory. Saving always
     * targets the group's own file in the active profile.
     */
    private File sourceFor(String group) {
        File own = fileFor(group);
        // The base directory is the fallback, so a new profile starts from the base settings, not
        // from class defaults.
        return own.exists() ? own : new File(baseDir, group + ".json");
    }

    /** Registers a listener run by {@link #fireReloaded()} (e.g. to refresh menus). */
    public void addReloadListener(Runnable r) { reloadListeners.add(r); }

    /**
     * Live-swaps every loaded config to the {@code profiles/<folder>} directory:
     * settings objects are mutated in place (so injected references stay valid),
     * and defaults are written through for any group absent in that profile.
     */
    public synchronized void switchProfile(String folder) {
        // Reassigned before the loop so that fileFor, sourceFor and save all use the new profile.
        configDir = new File(new File(baseDir, "profiles"), folder);
        if (!configDir.exists() && !configDir.mkdirs())
            System.err.println("[Plugins] Could not create " + configDir.getAbsolutePath());
        // Iterates over a snapshot because save() writes to configCache during the loop.
        for (Map.Entry<String, Object> entry : new HashMap<>(configCache).entrySet()) {
            String group = entry.getKey();
            Object config = entry.getValue();
            File file = sourceFor(group);
            Object loaded = null;
            if (file.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    loaded = gson.fromJson(reader, config.getClass());
                } catch (Exception e) {
                    try {
                        java.nio.file.Files.copy(file.toPath(),
                                new File(configDir, group + ".json.broken").toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException copyError) {
                        System.err.println("[Plugins] Could not back up " + file.getName() + ": " + copyError);
                    }
                    System.err.println("[Plugins] Could not read " + file.getPath()
                            + ", using defaults: " + e);
                }
            }
            // Values are copied into the existing instance rather than swapped, so objects already
            // injected into plugins see the new profile.
            copyFields(loaded != null ? loaded : newInstance(config.getClass()), config);
            // materialize defaults in profiles that lack this group yet
            if (!fileFor(group).exists()) save(config);
        }
    }

    /** Fires all reload listeners (profile switch or external settings change). */
    public void fireReloaded() {
        // Not called by switchProfile; callers fire it after switching so menus pick up the new
        // values.
        for (Runnable r : reloadListeners) r.run();
    }

    /** Copies every non-static, non-final field of {@code from} into {@code to} (same class). */
    private static void copyFields(Object from, Object to) {
        // Walks superclasses so inherited settings fields are copied too; from must be the same
        // class as to or a subclass of it.
        for (Class<?> c = to.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
                try {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                } catch (IllegalAccessException e) {
                    System.err.println("[Plugins] Could not copy " + c.getSimpleName()
                            + "." + field.getName() + ": " + e);
                }
            }
        }
    }

    private File fileFor(String group) {
        return new File(configDir, group + ".json");
    }

    /** Reads and validates the {@link ConfigGroup} annotation, naming the class on error. */
    private static String groupOf(Class<?> configClass) {
        ConfigGroup group = configClass.getAnnotation(ConfigGroup.class);
        if (group == null)
            throw new IllegalArgumentException("Config class must be annotated with @ConfigGroup: "
                    + configClass.getName());
        // Group names are used directly in file names, such as group + ".json".
        return group.value();
    }

    /**
     * Serializes a {@code java.awt.Color} as {@code {"value": <argb int>}}; also reads
     * hex strings ({@code "#RRGGBB"} as opaque, {@code "#AARRGGBB"}).
     */
    private static final class ColorAdapter extends TypeAdapter<Color> {
        @Override
        public void write(JsonWriter out, Color color) throws IOException {
            if (color == null) { out.nullValue(); return; }
            // getRGB includes alpha, so opaque white is written as -1.
            out.beginObject().name("value").value(color.getRGB()).endObject();
        }

        @Override
        public Color read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) { in.nextNull(); return null; }
            if (token == JsonToken.STRING) {
                String s = in.nextString().trim();
                if (s.startsWith("#")) s = s.substring(1);
                // Parsed as long because an eight-digit value such as "FF000000" is too large for
                // int; bad hex throws NumberFormatException, which load() treats as a corrupt
                // file.
                long hex = Long.parseLong(s, 16);
                // Six digits or fewer get full alpha; "#FF0000" gives 0xFFFF0000, opaque red.
                int rgb = s.length() <= 6 ? ((int) hex | 0xFF000000) : (int) hex;
                return new Color(rgb, true);
            }
            Integer value = null;
            in.beginObject();
            while (in.hasNext()) {
                // Unknown keys are skipped so extra fields do not break reading.
                if ("value".equals(in.nextName())) value = in.nextInt(); else in.skipValue();
            }
            in.endObject();
            // An object without "value" reads as null, not as a default color.
            return value == null ? null : new Color(value, true);
        }
    }

    /** Constructs a config class via its no-arg constructor (which may be non-public). */
    private static <T> T newInstance(Class<T> configClass) {
        try {
            Constructor<T> ctor = configClass.getDeclaredConstructor();
            // setAccessible allows private or package-private no-arg constructors.
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Config class needs a no-argument constructor: "
                    + configClass.getName(), e);
        }
    }
}
