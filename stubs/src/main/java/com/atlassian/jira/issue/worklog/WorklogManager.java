// Stand-in for the Jira host API (com.atlassian.jira.issue.worklog).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;
import java.util.List;
import java.util.Set;

/**
 * Reads worklogs.
 */
public interface WorklogManager {

    List<Worklog> getByIssue(Issue issue);

    List<Worklog> getWorklogsForIds(Set<Long> worklogIds);
}
