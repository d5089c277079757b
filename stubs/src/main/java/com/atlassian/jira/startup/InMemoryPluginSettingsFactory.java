// Stand-in for the Jira host: in-memory plug-in settings factory.
package com.atlassian.jira.startup;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * Gives the one global settings map, which lives as long as the launcher.
 */
public class InMemoryPluginSettingsFactory implements PluginSettingsFactory {

    private final PluginSettings globalSettings = new InMemoryPluginSettings();

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
