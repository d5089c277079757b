// Stand-in for the Jira host API (com.atlassian.jira.issue.history).
package com.atlassian.jira.issue.history;

/**
 * Formats date and time values of change items.
 */
public interface DateTimeFieldChangeLogHelper {
}
