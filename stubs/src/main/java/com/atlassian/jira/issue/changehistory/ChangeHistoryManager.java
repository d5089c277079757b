// Stand-in for the Jira host API (com.atlassian.jira.issue.changehistory).
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

/**
 * Reads the history of issues.
 */
public interface ChangeHistoryManager {

    List<ChangeHistory> getChangeHistories(Issue issue);

    List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user);

    List<ChangeHistoryItem> getAllChangeItems(Issue issue);
}
