/*
 * Feeds the base upgrader every enabled upgrade-task module from the plugin system, not just this
 * plugin's, and the class annotation alone decides ownership.
 */
package com.soldara.raven.upgrade;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.soldara.raven.RavenTypeFlag;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Upgrader for the "com.soldara.plugins.xray" plugin; it takes only tasks whose class lacks
 * RavenTypeFlag.
 */
public class StandardXrayUpgrader extends AbstractXrayUpgrader {

    public StandardXrayUpgrader(final PluginAccessor pluginAccessor,
                                final PluginSettingsFactory pluginSettingsFactory,
                                final ClusterLockService clusterLockService){
        super(pluginAccessor, pluginSettingsFactory, "com.soldara.plugins.xray", clusterLockService);
    }

    @Override
    public List<XrayPluginUpgradeTask> getUpgradeTasks() {
        // A task class that lacks the flag is run here and recorded under this plugin's settings
        // key, whichever plugin declares it.
        return pluginAccessor.getEnabledModulesByClass(XrayPluginUpgradeTask.class).stream()
                .filter(task -> task.getClass().getAnnotation(RavenTypeFlag.class) == null)
                .collect(Collectors.toList());
    }
}
