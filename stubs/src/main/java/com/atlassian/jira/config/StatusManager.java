// Stand-in for the Jira host API (com.atlassian.jira.config).
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

/**
 * Reads the issue statuses.
 */
public interface StatusManager
{
    Status getStatus(String id);

    Collection<Status> getStatuses();
}
