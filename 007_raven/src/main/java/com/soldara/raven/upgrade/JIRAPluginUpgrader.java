package com.soldara.raven.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs host upgrade tasks of the plug-in in order of build number, each once: a task runs when its build number is
 * above the one stored for its plug-in and no earlier task of that plug-in failed in this run, and the stored number
 * moves to it when the task reports no failure.
 */
public class JIRAPluginUpgrader
{
    /**
     * Logs each task that ran, whether it succeeded, reported failures or threw.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JIRAPluginUpgrader.class);

    /**
     * Appended to the plug-in key to name the setting that holds the last completed build, such as
     * "key:build".
     */
    static final String BUILD_KEY_SUFFIX = ":build";

    private final PluginSettingsFactory pluginSettingsFactory;

    public JIRAPluginUpgrader(PluginSettingsFactory pluginSettingsFactory)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public void runUpgradeTasks(List<PluginUpgradeTask> tasks)
    {
        // Global settings, so the stored build numbers are shared and not tied to a project.
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        List<PluginUpgradeTask> ordered = new ArrayList<>(tasks);
        // The sort is stable, so tasks with equal build numbers keep their order in the list.
        ordered.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        Set<String> failedPlugins = new HashSet<>();
        for (PluginUpgradeTask task : ordered) {
            String key = task.getPluginKey() + BUILD_KEY_SUFFIX;
            // Read again for every task, so a build stored by an earlier task of the same plug-in
            // applies to the next one.
            Object stored = settings.get(key);
            // A missing or non-numeric value counts as build 0, so every task with a positive
            // build number runs.
            int storedBuild = stored == null ? 0 : NumberUtils.toInt(stored.toString(), 0);
            // With stored 5 and tasks 3, 6 and 7, task 3 is skipped and 6 runs. If 6 fails, 7 is
            // skipped and 5 stays stored.
            if (task.getBuildNumber() <= storedBuild || failedPlugins.contains(task.getPluginKey())) {
                continue;
            }
            try {
                Collection<Message> failures = task.doUpgrade();
                if (failures == null || failures.isEmpty()) {
                    // Stored only on success, so a failed task runs again on the next call.
                    settings.put(key, String.valueOf(task.getBuildNumber()));
                    LOG.info("Upgraded {} to build {} - {}", task.getPluginKey(), task.getBuildNumber(), task.getShortDescription());
                } else {
                    LOG.warn("Upgrade of {} to build {} reported {} failures - {}", task.getPluginKey(),
                            task.getBuildNumber(), failures.size(), task.getShortDescription());
                    // Later tasks of this plug-in are skipped, so the stored build never passes a
                    // failed step.
                    failedPlugins.add(task.getPluginKey());
                }
            } catch (Exception e) {
                LOG.error("Upgrade of {} to build {} failed - {}", task.getPluginKey(), task.getBuildNumber(),
                        task.getShortDescription(), e);
                failedPlugins.add(task.getPluginKey());
            }
        }
    }
}
