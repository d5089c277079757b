// Stand-in for the Jira host API (com.atlassian.jira.issue.operation).
package com.atlassian.jira.issue.operation;

/**
 * An operation on issues (create, edit, view).
 */
public interface IssueOperation {
}
