// Stand-in for the Jira host API (com.atlassian.jira.exception).
package com.atlassian.jira.exception;

public class IssuePermissionException extends RuntimeException {
    public IssuePermissionException() {
    }

    public IssuePermissionException(String message) {
        super(message);
    }
}
