// Stand-in for the Jira host API (com.atlassian.jira.timezone).
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContext;

/**
 * Reads time zone settings for the user of a service context.
 */
public interface TimeZoneService
{
    TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext jiraServiceContext);
}
