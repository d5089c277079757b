package com.soldara.raven.issue.view.testexec.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.model.TestRun;

import java.util.List;
import java.util.Optional;

/**
 * Builds the beans shown by the Test Execution panel: its tests, filters and status bar.
 */
@RavenComponent
public interface TestExecBeanFactory
{
    /**
     * The status bar of the test execution's test runs.
     */
    ExecStatusBarBean createStatusBar(Issue testExec);

    /**
     * The status bar shown in the test execution's issue view.
     */
    ExecStatusBarBean createStatusBarBean(Issue testExec);

    /**
     * One page of the test execution's tests, filtered by the JQL and the filter values.
     */
    DataWrapperBean<TestExecTestBean> createDataWrapper(Issue testExec, int echo, DataTableOptions options,
            ExecStatusBarBean statusBar, String jqlFilter, String filterValues, String filterError);

    /**
     * The implementation returns null when either issue is null or the test has no run in the
     * execution.
     */
    TestExecTestBean createTestExecTestBean(Issue testExec, Issue test);

    /**
     * The result keeps the order of testRuns. The project picks the column layout for every row,
     * and a null project falls back to the user's layout without a project.
     */
    List<TestExecTestBean> createTestExecTestBeans(List<TestRun> testRuns, Project project);

    /**
     * The filters the user saved for the test execution.
     */
    Optional<TestExecFiltersBean> findSavedFilters(String testExecKey);

    /**
     * Builds the choices for the filters, not the values the user saved.
     */
    TestExecFiltersBean createFiltersBean();
}
