// Stand-in for the Jira host's change log date helper (com.atlassian.jira.issue.history.DateTimeFieldChangeLogHelper).
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.history.DateTimeFieldChangeLogHelper;

/**
 * Formats date and time values of change items; the plug-in calls none of its members, it hands it to its views.
 */
public class InMemoryDateTimeFieldChangeLogHelper implements DateTimeFieldChangeLogHelper {
}
