package com.soldara.raven.reports.groupedtestruns.service;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.reports.groupedtestruns.beans.TestRunsSummaryFiltersBean;
import com.soldara.raven.reports.groupedtestruns.grouping.GroupingField;
import com.soldara.raven.reports.test.beans.chartjs.TestsEvolutionBean;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Builds the data of the test runs summary and test runs list gadgets: the test runs of the tests
 * and test executions of a saved filter, narrowed by assignee, status and test priority.
 * <p>
 * A summary is chart data: one label per group of the grouping field (a single label when there is
 * no grouping), one dataset per test run status with the number of runs of each group in that
 * status. Groups come by number of runs, largest first. A null assignee, status, priority or
 * grouping means no restriction.
 */
@RavenComponent
public interface TestRunChartDataProvider {

    /**
     * The summary in the implicit date scope: only runs whose date lies between the earliest begin
     * date and the latest end date of their test executions; when the executions have no such
     * dates, all runs.
     */
    TestsEvolutionBean getSummary(ApplicationUser assignee, TestRunStatus status, Priority priority, GroupingField grouping, TestRunQuery query);

    /**
     * The summary of all the runs the filters select, whatever their dates.
     */
    TestsEvolutionBean getFilteredSummary(ApplicationUser assignee, TestRunStatus status, Priority priority, GroupingField grouping, TestRunQuery query);

    /**
     * The summary of the runs whose date lies from start to end, both included; a null bound is
     * open.
     */
    TestsEvolutionBean getSummaryInRange(ApplicationUser assignee, TestRunStatus status, Priority priority, GroupingField grouping,
                                         TestRunQuery query, DateTime start, DateTime end);

    /**
     * The summary of all the runs the filter criteria select, whatever their dates.
     */
    TestsEvolutionBean getSummaryData(ApplicationUser assignee, TestRunStatus status, Priority priority, GroupingField grouping,
                                      TestRunFilterCriteria criteria);

    /**
     * The runs of the saved filter for the list gadget, most recent first, at most the configured
     * test runs list limit.
     *
     * @param filters        the saved filter
     * @param fromDate       runs dated on or after this day; null for no lower bound
     * @param toDate         runs dated on or before this day (the whole day); null for no upper bound
     * @param assigneeName   user name of the run's assignee; null for any
     * @param executedByName user name of who executed the run; null for any
     * @param component      a component of the run's test; null for any
     * @param priority       the priority of the run's test; null for any
     * @param status         the run's status; null for any
     * @return the matching runs
     */
    List<TestRunBean> getTestRuns(TestRunsSummaryFiltersBean filters, Date fromDate, Date toDate, String assigneeName,
                                  String executedByName, ProjectComponent component, Priority priority, TestRunStatus status);
}
