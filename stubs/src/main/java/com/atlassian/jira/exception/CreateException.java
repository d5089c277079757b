// Stand-in for the Jira host API (com.atlassian.jira.exception).
package com.atlassian.jira.exception;

public class CreateException extends Exception {
    public CreateException() {
    }

    public CreateException(String message) {
        super(message);
    }

    public CreateException(Throwable cause) {
        super(cause);
    }

    public CreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
