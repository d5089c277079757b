/*
 * Runs a plugin's upgrade tasks in build-number order under a cluster-wide lock, and keeps the
 * highest finished build number as a decimal string in global plugin settings under the plugin key
 * plus ":xray.build". upgrade() takes the lock and asks the subclass for tasks. needsUpgrade()
 * compares the highest task build with the stored number, and runUpgrades() then runs each task
 * whose build is above the stored number, saving that build after each success. Failures a task
 * returns, and unexpected throwables, are added to the messages list. That list belongs to the
 * upgrader instance and keeps growing across calls.
 */
package com.soldara.raven.upgrade;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.i18n.DefaultMessage;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class responsible for running upgrades.
 */
public abstract class AbstractXrayUpgrader {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractXrayUpgrader.class);

    public static final String BUILD_KEY_SUFFIX = ":xray.build";

    protected final Plugin plugin;
    protected final PluginAccessor pluginAccessor;


    private final PluginSettings settings;
    private final ClusterLock upgradeLock;

    private final List<Message> messages = new ArrayList<>();

    /**
     * Orders tasks by ascending build number, with a null first argument sorting first; for
     * example, builds 5 and 3 compare as 1, so 3 runs first.
     */
    private static final Comparator<XrayPluginUpgradeTask> TASK_COMPARATOR = new Comparator() {
        public int compareTasks(final XrayPluginUpgradeTask task1, final XrayPluginUpgradeTask task2) {
            if (task1 == null) {
                return -1;
            }
            if (task2 == null) {
                return 1;
            }
            if (task1.getBuildNumber() > task2.getBuildNumber()) {
                return 1;
            }
            if (task1.getBuildNumber() < task2.getBuildNumber()) {
                return -1;
            } else {
                return 0;
            }
        }
        @Override
        public int compare(final Object o1, final Object o2) {
            return compareTasks((XrayPluginUpgradeTask) o1, (XrayPluginUpgradeTask) o2);
        }
    };

    protected AbstractXrayUpgrader(final PluginAccessor pluginAccessor, final PluginSettingsFactory pluginSettingsFactory,
                                   final String pluginKey, final ClusterLockService clusterLockService){

        this.pluginAccessor = pluginAccessor;
        this.settings = pluginSettingsFactory.createGlobalSettings();
        this.plugin = pluginAccessor.getPlugin(pluginKey);

        // The lock name comes from the abstract class, not the subclass, so every upgrader
        // instance on every node contends for one lock and their upgrades never overlap.
        this.upgradeLock = clusterLockService.getLockForName(AbstractXrayUpgrader.class.getName() + ".atomicityLock");
    }

    public abstract List<XrayPluginUpgradeTask> getUpgradeTasks();

    private String getSettingsKey() {
        return plugin.getKey() + BUILD_KEY_SUFFIX;
    }

    public List<Message> upgrade() throws UpgradeException {
        try {
            // Set lock on upgrade process.
            upgradeLock.lock();

            final List<XrayPluginUpgradeTask> tasks = getUpgradeTasks();
            LOG.debug("Found {} Xray internal upgrade tasks.", tasks.size());

            if (tasks != null && !tasks.isEmpty() && needsUpgrade(tasks)) {
                runUpgrades(tasks);
            }

        } finally {
            // Release lock.
            upgradeLock.unlock();
        }

        // Returns the same live list that getMessages() exposes, including messages from earlier
        // calls.
        return messages;
    }

    private void runUpgrades(final List<XrayPluginUpgradeTask> tasks) throws UpgradeException {

        try {
            LOG.info("Internal upgrading plugin {}", plugin.getKey());
            // Sorting matters: if a higher build ran first and was saved, the check below would
            // skip every lower task.
            Collections.sort(tasks, TASK_COMPARATOR);

            for (final XrayPluginUpgradeTask task : tasks) {

                // The stored number is re-read on each pass because each success saves a new one;
                // with stored 3 and tasks 2, 4, 5, task 2 is skipped, 4 runs and saves 4, then 5
                // runs.
                if (task.getBuildNumber() > getStoredVersion()) {

                    // A non-empty result lists the task's failures.
                    final Collection<Message> failures = task.doUpgrade();
                    if (failures != null && !failures.isEmpty()) {
                        reportFailure(task, failures);
                    } else {
                        // A failed task saves nothing, so the next task is still compared with the
                        // old number and still runs; if that later task succeeds, its higher build
                        // is saved, and the failed task no longer passes this check on later runs.
                        runUpgrade(task);
                    }

                }
            }

        } catch (final Throwable e) {
            // The full stack trace goes into both the returned message and the exception text.
            final StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            messages.add(new DefaultMessage("Unexpected exception caught during plugin upgrade: " + writer.toString(),
                    new Serializable[0]));
            LOG.error("Upgrade failed: {}", e.getMessage(), e);
            throw new UpgradeException("Unexpected exception caught during plugin upgrade: " + writer.toString(), e);
        } finally {
            // Runs on success and on failure, logging whichever number was last saved.
            logCompletion();
        }
    }

    private void runUpgrade(final XrayPluginUpgradeTask task) {
        // Only records progress; the task's own work was already done by doUpgrade() in
        // runUpgrades().
        saveVersion(task.getBuildNumber());
        LOG.info("Upgraded {} plugin to version {} - {}", new Object[] {plugin.getName(), task.getBuildNumber(), task.getShortDescription()});
    }

    private void reportFailure(final XrayPluginUpgradeTask task, final Collection<Message> failures) {
        messages.addAll(failures);

        final StringBuilder builder = new StringBuilder();
        builder.append(plugin.getName()).append(" Plugin upgrade failed");
        builder.append(" to version ").append(task.getBuildNumber());
        builder.append(" - ").append(task.getShortDescription());
        builder.append("\n");
        for (final Message message : failures) {
            // Each failure adds its key and arguments; no separator is written between entries.
            builder.append("\t* ").append(message.getKey()).append(" ").append(Arrays.toString(message.getArguments()));
        }

        LOG.warn(builder.toString());
    }

    public List<Message> getMessages() {
        return messages;
    }

    private boolean needsUpgrade(final List<XrayPluginUpgradeTask> tasks) {

        // Upgrade is needed if the current version is lower than the version for the last task
        final XrayPluginUpgradeTask lastTask = tasks.stream().max(TASK_COMPARATOR).get();

        final int currentVersion = getStoredVersion();

        LOG.info("Plugin: {}, current version: {}, highest upgrade task found: {}.", new Object[] {plugin.getKey(), currentVersion, lastTask.getBuildNumber()});

        return lastTask.getBuildNumber() > currentVersion;

    }

    /**
     * A missing value counts as 0, so on first run every task with a positive build number is due;
     * a stored value that is not an integer makes parseInt throw.
     */
    private int getStoredVersion() {
        final String val = (String) settings.get(getSettingsKey());
        if (val != null) {
            return Integer.parseInt(val);
        } else {
            return 0;
        }
    }

    private void saveVersion(final int version) {
        settings.put(getSettingsKey(), String.valueOf(version));
    }

    private void logCompletion() {
        LOG.info("Plugin {} upgrade completed. Current version is: {}", plugin.getKey(), getStoredVersion());
    }
}
