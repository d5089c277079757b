// Stand-in for the Jira host API (com.atlassian.jira.config).
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

/**
 * Reads the issue priorities.
 */
public interface PriorityManager
{
    Priority getPriority(String id);
}
