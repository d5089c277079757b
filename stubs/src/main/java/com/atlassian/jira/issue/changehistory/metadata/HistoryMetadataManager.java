// Stand-in for the Jira host API (com.atlassian.jira.issue.changehistory.metadata).
package com.atlassian.jira.issue.changehistory.metadata;

import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Reads the extra data of change groups.
 */
public interface HistoryMetadataManager {

    HistoryMetadataResult getHistoryMetadata(ChangeHistory changeHistory, ApplicationUser user);

    /**
     * The extra data of one change group, if the user may see it.
     */
    class HistoryMetadataResult {

        private final HistoryMetadata historyMetadata;

        public HistoryMetadataResult(HistoryMetadata historyMetadata) {
            this.historyMetadata = historyMetadata;
        }

        public HistoryMetadata getHistoryMetadata() {
            return historyMetadata;
        }
    }
}
