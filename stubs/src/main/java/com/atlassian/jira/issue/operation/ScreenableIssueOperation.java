// Stand-in for the Jira host API (com.atlassian.jira.issue.operation).
package com.atlassian.jira.issue.operation;

/**
 * An issue operation that has a screen.
 */
public interface ScreenableIssueOperation extends IssueOperation {

    Long getId();
}
