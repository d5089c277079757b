// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

/**
 * Thrown when fields cannot be read.
 */
public class FieldException extends Exception {

    public FieldException(String message) {
        super(message);
    }
}
