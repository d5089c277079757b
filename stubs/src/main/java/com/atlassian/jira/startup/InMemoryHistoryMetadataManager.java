// Stand-in for the Jira host's history metadata manager (com.atlassian.jira.issue.changehistory.metadata.HistoryMetadataManager).
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.metadata.HistoryMetadataManager;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The stand-in host's change groups are stored without extra data: every change group's result holds no metadata.
 */
public class InMemoryHistoryMetadataManager implements HistoryMetadataManager {

    @Override
    public HistoryMetadataResult getHistoryMetadata(ChangeHistory changeHistory, ApplicationUser user) {
        return new HistoryMetadataResult(null);
    }
}
