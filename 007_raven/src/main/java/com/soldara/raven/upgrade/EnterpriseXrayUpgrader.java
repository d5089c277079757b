/*
 * Binds the base upgrader to its own plugin key and supplies only enabled upgrade-task modules
 * whose runtime class carries RavenTypeFlag. This is the exact complement of the standard
 * upgrader's filter, so each enabled task belongs to one of the two.
 */
package com.soldara.raven.upgrade;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.soldara.raven.RavenTypeFlag;

import java.util.List;
import java.util.stream.Collectors;

public class EnterpriseXrayUpgrader extends AbstractXrayUpgrader {

    public EnterpriseXrayUpgrader(final PluginAccessor pluginAccessor,
                                  final PluginSettingsFactory pluginSettingsFactory,
                                  final ClusterLockService clusterLockService){
        super(pluginAccessor, pluginSettingsFactory, "com.xblend.plugins.xray-enterprise", clusterLockService);
    }

    @Override
    public List<XrayPluginUpgradeTask> getUpgradeTasks() {
        // getAnnotation sees the flag only if the annotation is retained at runtime.
        return pluginAccessor.getEnabledModulesByClass(XrayPluginUpgradeTask.class).stream()
                .filter(upgradeTask -> upgradeTask.getClass().getAnnotation(RavenTypeFlag.class) != null)
                .collect(Collectors.toList());
    }

}
