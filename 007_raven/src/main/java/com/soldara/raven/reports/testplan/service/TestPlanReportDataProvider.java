package com.soldara.raven.reports.testplan.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.reports.testplan.beans.TestPlanDetailsSummary;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.rest.internal.report.testplan.TestPlanDetailsCount;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds the data of the test plan report
 */
@RavenComponent
public interface TestPlanReportDataProvider {

    /**
     * The counts of the given test plan (tests, runs, executions, environments, defects and tests by
     * test type) and its tests counted by the status they have in the plan: the status of the latest
     * run in the plan's test executions, TODO when there is none
     */
    Pair<TestPlanDetailsCount, ProgressByStatusCount> getTestPlanCounts(Issue testPlan);

    /**
     * Same as {@link #getTestPlanCounts}
     */
    default Pair<TestPlanDetailsCount, ProgressByStatusCount> getDataPair(Issue testPlan) {
        // Delegates, so both names always give the same result; implementations only need to
        // override getTestPlanCounts.
        return getTestPlanCounts(testPlan);
    }

    /**
     * The percentage of the tests whose status is successful, out of all the tests (0 without tests)
     */
    double getOverallProgress(ProgressByStatusCount progressByStatus);

    /**
     * Same as {@link #getOverallProgress}
     */
    default double getProgress(ProgressByStatusCount progressByStatus) {
        // The denominators differ. With 10 tests, 4 with a final status and 3 successful, this
        // gives 30.0, getExecutedProgress gives 40.0, and the success rate is 75.0.
        return getOverallProgress(progressByStatus);
    }

    /**
     * The percentage of the tests with a final status, out of all the tests (0 without tests)
     */
    double getExecutedProgress(ProgressByStatusCount progressByStatus);

    /**
     * Same as {@link #getExecutedProgress}
     */
    default double getExecutionRate(ProgressByStatusCount progressByStatus) {
        // Delegates to getExecutedProgress, so the two never differ.
        return getExecutedProgress(progressByStatus);
    }

    /**
     * The success rates of the counts from {@link #getTestPlanCounts}: the percentage of the tests with
     * a final status whose status is successful, overall and by test environment
     */
    TestPlanDetailsSummary summarizeDetails(TestPlanDetailsCount detailsCount);

    /**
     * Same as {@link #summarizeDetails}
     */
    default TestPlanDetailsSummary getSuccessRate(TestPlanDetailsCount detailsCount) {
        // Delegates to summarizeDetails; its rates divide by the final count, not by all the
        // tests.
        return summarizeDetails(detailsCount);
    }
}
