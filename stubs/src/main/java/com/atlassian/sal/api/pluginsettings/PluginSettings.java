// Stand-in for the Atlassian SAL API (com.atlassian.sal).
package com.atlassian.sal.api.pluginsettings;

/**
 * Stored settings of a plug-in: values are strings, lists or maps of strings.
 */
public interface PluginSettings {

    Object get(String key);

    Object put(String key, Object value);
}
