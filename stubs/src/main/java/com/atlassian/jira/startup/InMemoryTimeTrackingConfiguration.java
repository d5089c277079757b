// Stand-in for the Jira host: the time tracking settings of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.math.BigDecimal;

/**
 * Time tracking is on unless the application property {@value #TIME_TRACKING} is {@code false}; a working day has
 * {@value #HOURS_PER_DAY} hours (8 when unset) and a working week {@value #DAYS_PER_WEEK} days (5 when unset), as on
 * the host.
 */
public class InMemoryTimeTrackingConfiguration implements TimeTrackingConfiguration {

    public static final String TIME_TRACKING = "jira.option.timetracking";
    public static final String HOURS_PER_DAY = "jira.timetracking.hours.per.day";
    public static final String DAYS_PER_WEEK = "jira.timetracking.days.per.week";

    private final ApplicationProperties applicationProperties;

    public InMemoryTimeTrackingConfiguration(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public boolean enabled() {
        String value = applicationProperties.getDefaultBackedString(TIME_TRACKING);
        return value == null || Boolean.parseBoolean(value.trim());
    }

    @Override
    public BigDecimal getHoursPerDay() {
        return number(HOURS_PER_DAY, "8");
    }

    @Override
    public BigDecimal getDaysPerWeek() {
        return number(DAYS_PER_WEEK, "5");
    }

    private BigDecimal number(String key, String defaultValue) {
        String value = applicationProperties.getDefaultBackedString(key);
        return new BigDecimal(value != null && !value.isBlank() ? value.trim() : defaultValue);
    }
}
