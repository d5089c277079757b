// Stand-in for the Jira host API (com.atlassian.jira.issue.index).
package com.atlassian.jira.issue.index;

/**
 * A failure of the host's search index.
 */
public class IndexException extends Exception {

    public IndexException(String message) {
        super(message);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
