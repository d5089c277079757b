// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.util;

/**
 * Date formats of a locale.
 */
public interface OutlookDate {
    String getDatePickerFormat();
}
