// Stand-in for the Atlassian SAL API (com.atlassian.sal).
package com.atlassian.sal.api.pluginsettings;

/**
 * Gives the stored settings of the plug-ins.
 */
public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
