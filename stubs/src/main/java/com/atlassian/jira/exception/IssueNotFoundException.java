// Stand-in for the Jira host API (com.atlassian.jira.exception).
package com.atlassian.jira.exception;

public class IssueNotFoundException extends RuntimeException {
    public IssueNotFoundException() {
    }

    public IssueNotFoundException(String message) {
        super(message);
    }
}
