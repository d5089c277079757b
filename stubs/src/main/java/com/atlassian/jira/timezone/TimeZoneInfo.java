// Stand-in for the Jira host API (com.atlassian.jira.timezone).
package com.atlassian.jira.timezone;

import java.util.TimeZone;

/**
 * A time zone as offered to users.
 */
public interface TimeZoneInfo
{
    TimeZone toTimeZone();
}
