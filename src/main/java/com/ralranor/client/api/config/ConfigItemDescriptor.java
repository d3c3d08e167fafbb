package com.ralranor.client.api.config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Introspects a {@link ConfigGroup} class once (a snapshot of its {@link ConfigItem} getters) for
 * the config menu to display, type and write values generically without per-field UI code.
 *
 * <p>Items are paired by property name: {@code getX}/{@code isX} with {@code setX}. An item with
 * no matching setter is read-only. Items are returned in the declaration order of their backing
 * fields, then by getter name.
 */
public final class ConfigItemDescriptor {

    /**
     * Section name used when an item leaves section() empty.
     */
    public static final String DEFAULT_SECTION = "General";

    private final ConfigItem item;
    private final Method getter;
    private final Method setter; // null = read-only

    /** Scans {@code configClass} and returns its {@link ConfigItem} attributes, in field order. */
    public static List<ConfigItemDescriptor> of(Class<?> configClass) {
        // Preserve field-declaration order (getter order is arbitrary); items without a
        // matching field go last.
        Map<String, Integer> fieldOrder = new HashMap<>();
        Field[] fields = configClass.getDeclaredFields();
        // Keys are lower-cased so a getter's property name (for example "Speed" from getSpeed)
        // matches the field "speed".
        for (int i = 0; i < fields.length; i++) fieldOrder.put(fields[i].getName().toLowerCase(), i);

        List<ConfigItemDescriptor> items = new ArrayList<>();
        // getMethods() returns only public methods, inherited ones included, so non-public
        // annotated getters are never listed.
        for (Method m : configClass.getMethods()) {
            ConfigItem ci = m.getAnnotation(ConfigItem.class);
            // Only no-argument methods count as getters; an annotated method with parameters is
            // skipped.
            if (ci == null || m.getParameterTypes().length != 0) continue;
            items.add(new ConfigItemDescriptor(ci, m, findSetter(configClass, m)));
        }
        items.sort(Comparator
                .comparingInt((ConfigItemDescriptor d) -> {
                    Integer o = fieldOrder.get(propertyName(d.getter).toLowerCase());
                    // Getters with no matching field sort after all field-backed ones and fall
                    // back to getter-name order.
                    return o == null ? Integer.MAX_VALUE : o;
                })
                .thenComparing(d -> d.getter.getName()));
        return items;
    }

    private ConfigItemDescriptor(ConfigItem item, Method getter, Method setter) {
        this.item = item;
        this.getter = getter;
        this.setter = setter;
    }

    private static String propertyName(Method getter) {
        String n = getter.getName();
        // The length check keeps a method named just "get" or "is" from giving an empty property
        // name.
        if (n.startsWith("get") && n.length() > 3) return n.substring(3);
        if (n.startsWith("is") && n.length() > 2) return n.substring(2);
        return n;
    }

    private static Method findSetter(Class<?> configClass, Method getter) {
        try {
            // The setter must take exactly the getter's return type, so a getter returning int
            // does not pair with setX(Integer).
            return configClass.getMethod("set" + propertyName(getter), getter.getReturnType());
        } catch (NoSuchMethodException e) {
            // A missing setter is not an error; the item becomes read-only.
            return null;
        }
    }

    /** Stable key of the item (e.g. {@code boosting.fastDots}). */
    public String getKey() { return item.key(); }

    public String getName() { return item.name(); }

    /** Short help/summary text (may be empty). */
    public String getDescription() { return item.description(); }

    public String getSection() {
        // An empty section falls back to DEFAULT_SECTION, so every item gets a non-empty section
        // name.
        return item.section().isEmpty() ? DEFAULT_SECTION : item.section();
    }

    public Class<?> getType() { return getter.getReturnType(); }

    public boolean isBoolean() {
        return getType() == boolean.class || getType() == Boolean.class;
    }

    public boolean isInt() {
        return getType() == int.class || getType() == Integer.class;
    }

    /**
     * Both bounds must be changed from their defaults; setting only min or only max gives no
     * range.
     */
    public boolean hasRange() {
        return item.min() != Integer.MIN_VALUE && item.max() != Integer.MAX_VALUE;
    }

    public int getMin() { return item.min(); }

    public int getMax() { return item.max(); }

    public String getUnits() { return item.units(); }

    public String[] getOptions() { return item.options(); }

    /** Suggested maximum length for free-text items. */
    public int getMaxLength() { return item.maxLength(); }

    /**
     * Read-only items have no setter, and set() throws for them.
     */
    public boolean isEditable() { return setter != null; }

    public Object get(Object config) {
        try {
            return getter.invoke(config);
        } catch (Exception e) {
            // Reflection failures, including exceptions thrown inside the getter, come out as an
            // unchecked exception naming the key.
            throw new IllegalStateException("Cannot read setting " + getKey(), e);
        }
    }

    public void set(Object config, Object value) {
        // Values passed to the setter are not checked against min, max, options or maxLength here.
        if (setter == null) throw new IllegalStateException("Setting " + getKey() + " has no setter");
        try {
            setter.invoke(config, value);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write setting " + getKey(), e);
        }
    }
}
