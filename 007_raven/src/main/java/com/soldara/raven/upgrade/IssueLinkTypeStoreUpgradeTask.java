package com.soldara.raven.upgrade;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationKey;
import com.soldara.raven.util.PluginUtil;
import com.soldara.raven.util.RavenProperties;

import java.util.Collection;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade task that brings the stored link types (tests and defects) in line with the host: a stored id that is
 * missing or matches no link type is replaced by the id of the link type of the stored name, an id kept as a
 * number is kept as text, and the name and descriptions of the link type of the id are stored with it, so the
 * link types are not created a second time and are matched by their current name.
 */
@RavenComponent
public class IssueLinkTypeStoreUpgradeTask implements PluginUpgradeTask {

    private static final Logger LOG = LoggerFactory.getLogger(IssueLinkTypeStoreUpgradeTask.class);

    /**
     * Each row is id, name, inward, outward, in the order doUpgrade reads them by index.
     */
    private static final RavenConfigurationKey[][] LINK_TYPE_KEYS = {
            {RavenConfigurationKey.TESTS_ISSUELINK_ID, RavenConfigurationKey.TESTS_ISSUELINK_NAME,
                    RavenConfigurationKey.TESTS_ISSUELINK_INWARD, RavenConfigurationKey.TESTS_ISSUELINK_OUTWARD},
            {RavenConfigurationKey.DEFECT_ISSUELINK_ID, RavenConfigurationKey.DEFECT_ISSUELINK_NAME,
                    RavenConfigurationKey.DEFECT_ISSUELINK_INWARD, RavenConfigurationKey.DEFECT_ISSUELINK_OUTWARD}};

    private final IssueLinkTypeManager issueLinkTypeManager;
    private final RavenConfiguration configuration;

    public IssueLinkTypeStoreUpgradeTask(final IssueLinkTypeManager issueLinkTypeManager, final RavenConfiguration configuration) {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.configuration = configuration;
    }

    @Override
    public int getBuildNumber() {
        // Runs after the issue type and custom field tasks.
        return 3;
    }

    @Override
    public String getShortDescription() {
        return "Updates the stored Raven issue link types";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        LOG.info("Upgrade task started: update the stored issue link types.");
        for (final RavenConfigurationKey[] keys : LINK_TYPE_KEYS) {
            final Optional<String> storedId = stored(keys[0]);
            // Only a numeric stored id is looked up; any other falls through to the name lookup.
            Optional<IssueLinkType> linkType = storedId.filter(StringUtils::isNumeric).map(Long::valueOf)
                    .map(issueLinkTypeManager::getIssueLinkType);
            if (!linkType.isPresent()) {
                // Several link types may share the stored name; the first one is taken.
                linkType = stored(keys[1]).flatMap(name -> issueLinkTypeManager.getIssueLinkTypesByName(name).stream().findFirst());
            }
            if (!linkType.isPresent()) {
                // With no match, none of the four values of the pair is rewritten.
                if (storedId.isPresent()) {
                    LOG.warn("The stored issue link type id {} ({}) matches no issue link type", storedId.get(), keys[0].getKey());
                }
                continue;
            }
            final IssueLinkType issueLinkType = linkType.get();
            // The link type is what the id names, so its current name and descriptions replace the stored ones.
            store(keys[0], String.valueOf(issueLinkType.getId()));
            store(keys[1], issueLinkType.getName());
            store(keys[2], issueLinkType.getInward());
            store(keys[3], issueLinkType.getOutward());
            LOG.info("Stored issue link type {} ({}) under {}", issueLinkType.getId(), issueLinkType.getName(), keys[0].getKey());
        }
        // The configuration keeps a copy of the settings it read, so it reads them again.
        configuration.markChanged();
        // Null means no failures to report.
        return null;
    }

    @Override
    public String getPluginKey() {
        return PluginUtil.PLUGIN_KEY;
    }

    private static Optional<String> stored(final RavenConfigurationKey key) {
        // Read by the type the value was stored with, which may be a number or a text.
        return RavenProperties.getType(key.getKey()).map(key::readProperty).map(Object::toString)
                .filter(StringUtils::isNotBlank);
    }

    private static void store(final RavenConfigurationKey key, final String value) {
        // The existing value, possibly stored as a number, is removed first so the value is stored
        // anew as text.
        if (RavenProperties.exists(key.getKey())) {
            RavenProperties.remove(key.getKey());
        }
        RavenProperties.set(key.getKey(), value);
    }
}
