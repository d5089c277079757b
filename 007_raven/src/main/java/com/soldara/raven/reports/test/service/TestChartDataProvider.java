/*
 * Declares the component that builds evolution chart data for tests with a given run status, for a
 * searching user and a chart filter. One method uses a default span and the other takes explicit
 * start and end dates.
 */
package com.soldara.raven.reports.test.service;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.reports.test.beans.chartjs.TestsEvolutionBean;
import com.soldara.raven.statuses.TestRunStatus;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@RavenComponent
public interface TestChartDataProvider {

    /**
     * Interface fields are implicitly public static final, so every implementor shares this
     * year-month-day formatter. Joda formatters are immutable and thread-safe.
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

    public TestsEvolutionBean getTestsEvolution(ApplicationUser searchUser, TestRunStatus status, ChartFilter filter);

    TestsEvolutionBean getTestsEvolutionInRange(ApplicationUser searchUser, TestRunStatus status, final DateTime startDate, final DateTime endDate, ChartFilter filter);
}
