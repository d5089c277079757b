// Stand-in for the Jira host: the time zones of service callers.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

/**
 * The time zone of the context's user as the time zone manager has it; the default time zone without a user.
 */
public class InMemoryTimeZoneService implements TimeZoneService {

    private final TimeZoneManager timeZoneManager;

    public InMemoryTimeZoneService(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    @Override
    public TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext jiraServiceContext) {
        ApplicationUser user = jiraServiceContext == null ? null : jiraServiceContext.getLoggedInApplicationUser();
        TimeZone timeZone = user == null ? timeZoneManager.getDefaultTimezone() : timeZoneManager.getTimeZoneforUser(user);
        return () -> (TimeZone) timeZone.clone();
    }
}
