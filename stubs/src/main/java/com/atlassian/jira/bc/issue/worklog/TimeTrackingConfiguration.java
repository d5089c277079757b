// Stand-in for the Jira host API (com.atlassian.jira.bc.issue.worklog).
package com.atlassian.jira.bc.issue.worklog;

import java.math.BigDecimal;

/**
 * The time tracking settings.
 */
public interface TimeTrackingConfiguration
{
    boolean enabled();

    BigDecimal getHoursPerDay();

    BigDecimal getDaysPerWeek();
}
