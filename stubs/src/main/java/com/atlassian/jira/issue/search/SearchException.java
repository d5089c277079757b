// Stand-in for the Jira host API (com.atlassian.jira.issue.search).
package com.atlassian.jira.issue.search;

/**
 * Thrown when a search fails.
 */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
