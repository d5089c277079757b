// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

/**
 * Thrown when a custom field value is not valid.
 */
public class FieldValidationException extends RuntimeException {

    public FieldValidationException(String message) {
        super(message);
    }
}
