// Stand-in for the Jira host API (com.atlassian.jira.config).
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

/**
 * Reads the issue constants: issue types, priorities, resolutions and statuses.
 */
public interface ConstantsManager
{
    Collection<IssueType> getAllIssueTypeObjects();

    Collection<IssueType> getRegularIssueTypeObjects();

    Collection<Priority> getPriorities();

    Collection<Resolution> getResolutions();

    Collection<Status> getStatuses();
}
