// Stand-in for the Jira host API (com.atlassian.jira.issue.priority).
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

/**
 * A priority of the host.
 */
public interface Priority extends IssueConstant {

    String getStatusColor();
}
