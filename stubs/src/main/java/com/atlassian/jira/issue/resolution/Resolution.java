// Stand-in for the Jira host API (com.atlassian.jira.issue.resolution).
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

/**
 * A resolution of the host.
 */
public interface Resolution extends IssueConstant {
}
