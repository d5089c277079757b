// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }

    public JqlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
