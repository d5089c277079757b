// Stand-in for the Jira host: in-memory plug-in settings.
package com.atlassian.jira.startup;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings held in a map; putting null removes the key.
 */
public class InMemoryPluginSettings implements PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        // Any value type is stored here, while SAL accepts only strings, lists, properties and
        // maps.
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
