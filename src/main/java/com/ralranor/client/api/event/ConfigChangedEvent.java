package com.ralranor.client.api.event;

/**
 * Event for a changed setting. A null key means every setting of the group changed (a reset or a
 * profile switch). The old and new values are taken in the callers' form; no listener reads them.
 */
public class ConfigChangedEvent {
    private final String configGroup;
    private final String key;

    /**
     * oldValue and newValue are accepted but not stored; only the group and the key reach
     * listeners.
     */
    public ConfigChangedEvent(String configGroup, String key, Object oldValue, Object newValue) {
        this.configGroup = configGroup;
        this.key = key;
    }

    public String getConfigGroup() {
        return configGroup;
    }

    public String getKey() {
        return key;
    }
}
