// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

/**
 * Creates issue objects.
 */
public interface IssueFactory
{
    MutableIssue getIssue();
}
