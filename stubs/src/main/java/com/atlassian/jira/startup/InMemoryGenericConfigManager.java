// Stand-in for the Jira host: in-memory generic configuration of custom fields.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the configuration objects stored under a data type and key (such as a field configuration's default
 * value).
 */
public class InMemoryGenericConfigManager implements GenericConfigManager {

    private final Map<String, Map<String, Object>> valuesByDataType = new ConcurrentHashMap<>();

    @Override
    public void update(String dataType, String key, Object value) {
        if (value == null) {
            remove(dataType, key);
        } else {
            valuesByDataType.computeIfAbsent(dataType, t -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    @Override
    public Object retrieve(String dataType, String key) {
        return valuesByDataType.getOrDefault(dataType, Map.of()).get(key);
    }

    @Override
    public void remove(String dataType, String key) {
        Map<String, Object> values = valuesByDataType.get(dataType);
        if (values != null) {
            values.remove(key);
        }
    }
}
