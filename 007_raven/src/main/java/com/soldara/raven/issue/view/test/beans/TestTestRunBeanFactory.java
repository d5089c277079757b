package com.soldara.raven.issue.view.test.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.model.TestRun;

import java.util.Optional;

/**
 * Builds the beans shown by the test runs panel of a Test: one row per test run (its Test Execution), and the
 * filters the user saved for the panel.
 */
@RavenComponent
public interface TestTestRunBeanFactory
{
    /**
     * One page of the test's (not archived) test runs: the Test Executions must match the JQL, the search text and
     * the issue column filters of the options, the runs the test run filters; sorted by the options.
     *
     * @param test the Test issue
     * @param echo the table's draw counter, passed back unchanged
     * @param options paging, search, column filters and sort columns
     * @param jqlFilter JQL the Test Executions must match; blank for none
     * @param filterError message passed back to the table, e.g. why the saved filter was dropped
     */
    DataWrapperBean<TestTestRunBean> createDataWrapper(Issue test, int echo, DataTableOptions options, String jqlFilter,
            String filterError);

    /**
     * The row of a single test run, as after it was executed from the panel.
     */
    TestTestRunBean createTestRunBean(TestRun testRun);

    /**
     * The filters the logged-in user saved for the test runs panel of the test; empty when the test is not found or
     * nothing was saved.
     */
    Optional<TestTestRunFiltersBean> buildSavedTableFilters(String testKey);
}
