// Stand-in for the Jira host API (com.atlassian.jira.issue.security).
package com.atlassian.jira.issue.security;

/**
 * Reads issue security levels.
 */
public interface IssueSecurityLevelManager {

    IssueSecurityLevel getSecurityLevel(Long id);
}
