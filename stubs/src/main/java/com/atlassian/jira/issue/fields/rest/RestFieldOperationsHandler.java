// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest).
package com.atlassian.jira.issue.fields.rest;

/**
 * Applies REST edit operations to a field.
 */
public interface RestFieldOperationsHandler {
}
