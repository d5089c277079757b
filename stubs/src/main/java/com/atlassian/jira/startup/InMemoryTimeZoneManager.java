// Stand-in for the Jira host: the time zones of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

/**
 * The default time zone is the application property {@code jira.default.timezone}, else the JVM's. Users of the
 * stand-in host keep no time zone of their own, so every user has the default one.
 */
public class InMemoryTimeZoneManager implements TimeZoneManager {

    public static final String DEFAULT_TIMEZONE = "jira.default.timezone";

    private final ApplicationProperties applicationProperties;

    public InMemoryTimeZoneManager(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public TimeZone getDefaultTimezone() {
        String id = applicationProperties.getDefaultBackedString(DEFAULT_TIMEZONE);
        return id != null ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
    }

    @Override
    public TimeZone getLoggedInUserTimeZone() {
        return getDefaultTimezone();
    }

    @Override
    public TimeZone getTimeZoneforUser(ApplicationUser user) {
        return getDefaultTimezone();
    }
}
