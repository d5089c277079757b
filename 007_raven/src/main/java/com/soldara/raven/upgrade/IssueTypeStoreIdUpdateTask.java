package com.soldara.raven.upgrade;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.PluginUtil;

import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade task that points the stored issue type id of each Raven issue type at an existing host issue type:
 * a type whose stored id is missing or no longer matches an issue type gets the id of the host issue type of
 * its name and kind (sub-task or not), so the issue types are not created a second time.
 */
@RavenComponent
public class IssueTypeStoreIdUpdateTask implements PluginUpgradeTask {

    private static final Logger LOG = LoggerFactory.getLogger(IssueTypeStoreIdUpdateTask.class);

    private final IssueTypeManager issueTypeManager;
    private final RavenIssueTypeService issueTypeService;

    public IssueTypeStoreIdUpdateTask(final IssueTypeManager issueTypeManager, final RavenIssueTypeService issueTypeService) {
        this.issueTypeManager = issueTypeManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public int getBuildNumber() {
        // Runs first of the upgrade tasks.
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "Updates the stored ids of the Raven issue types";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        LOG.info("Upgrade task started: update the stored issue type ids.");
        for (final RavenIssueType ravenIssueType : RavenIssueType.values()) {
            final String storedId = issueTypeService.getStoredIssueTypeId(ravenIssueType);
            // A stored id that still names an issue type is left unchanged.
            if (storedId != null && issueTypeManager.getIssueType(storedId) != null) {
                continue;
            }
            final Optional<IssueType> issueType = issueTypeManager.getIssueTypes().stream()
                    .filter(type -> ravenIssueType.getName().equalsIgnoreCase(type.getName()))
                    .filter(type -> type.isSubTask() == ravenIssueType.isSubTask())
                    .findFirst();
            if (issueType.isPresent()) {
                issueTypeService.storeIssueTypeId(ravenIssueType, issueType.get().getId());
                LOG.info("Stored issue type id {} for {} (was {})", issueType.get().getId(), ravenIssueType, storedId);
            } else if (storedId != null) {
                LOG.warn("The stored issue type id {} of {} matches no issue type", storedId, ravenIssueType);
            }
        }
        // Null means no failures to report.
        return null;
    }

    @Override
    public String getPluginKey() {
        return PluginUtil.PLUGIN_KEY;
    }
}
