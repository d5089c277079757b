// Stand-in for the Jira host API (com.atlassian.jira.issue.operation).
package com.atlassian.jira.issue.operation;

/**
 * The issue operations of the host.
 */
public final class IssueOperations {

    public static final ScreenableIssueOperation CREATE_ISSUE_OPERATION = operation(1L);
    public static final ScreenableIssueOperation EDIT_ISSUE_OPERATION = operation(2L);
    public static final ScreenableIssueOperation VIEW_ISSUE_OPERATION = operation(3L);

    private IssueOperations() {
    }

    private static ScreenableIssueOperation operation(final Long id) {
        return () -> id;
    }
}
