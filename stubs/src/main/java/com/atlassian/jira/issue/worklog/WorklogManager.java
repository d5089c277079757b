// Stand-in for the Jira host API (com.atlassian.jira.issue.worklog).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes worklogs.
 */
public interface WorklogManager {

    List<Worklog> getByIssue(Issue issue);

    List<Worklog> getWorklogsForIds(Set<Long> worklogIds);

    /**
     * Stores the worklog on its issue and sets the issue's remaining estimate (null: reduce it by the time spent).
     */
    Worklog create(ApplicationUser user, Worklog worklog, Long newEstimate, boolean dispatchEvent);
}
