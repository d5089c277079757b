// Stand-in for the Jira host API (com.atlassian.jira.issue.security).
package com.atlassian.jira.issue.security;

/**
 * A security level of issues.
 */
public interface IssueSecurityLevel {

    Long getId();

    String getName();
}
