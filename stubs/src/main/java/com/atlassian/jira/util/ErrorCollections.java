// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

public final class ErrorCollections {
    private ErrorCollections() {
    }

    public static ErrorCollection empty() {
        return new SimpleErrorCollection();
    }

    public static ErrorCollection create(String message, ErrorCollection.Reason reason) {
        return new SimpleErrorCollection(message, reason);
    }
}
