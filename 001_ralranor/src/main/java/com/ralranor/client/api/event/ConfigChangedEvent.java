package com.ralranor.client.api.event;

/**
 * Event for a changed setting. A null key means every setting of the group changed (a reset or a
 * profile switch).
 */
public class ConfigChangedEvent {
    private final String configGroup;
    private final String key;
    private final Object oldValue;
    private final Object newValue;

    public ConfigChangedEvent(String configGroup, String key, Object oldValue, Object newValue) {
        this.configGroup = configGroup;
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getConfigGroup() {
        return configGroup;
    }

    public String getKey() {
        return key;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
