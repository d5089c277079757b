// Stand-in for the Jira host API (com.atlassian.jira.timezone).
package com.atlassian.jira.timezone;

import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

/**
 * Gives the time zones of users and the default one.
 */
public interface TimeZoneManager
{
    TimeZone getDefaultTimezone();

    TimeZone getLoggedInUserTimeZone();

    TimeZone getTimeZoneforUser(ApplicationUser user);
}
