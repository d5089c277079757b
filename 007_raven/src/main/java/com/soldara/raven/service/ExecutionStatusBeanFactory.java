package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetStatusMap;
import com.soldara.raven.statuses.TestRunStatus;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Builds the execution status bars of tests, executions, plans and sets.
 */
@RavenComponent
public interface ExecutionStatusBeanFactory {
    ExecStatusBarBean createStatusBar(Issue testIssue);

    ExecStatusBarBean createStatusBarFromIterations(Collection<TestRunIteration> iterations);

    ExecStatusBarBean createStatusBarFromRuns(List<TestRun> testRuns);

    ExecStatusBarBean createTestPlanStatusBar(Issue testPlan);

    /**
     * Same input as createTestPlanStatusBar.
     */
    ExecStatusBarBean createTestPlanStatusBarThreaded(Issue testPlan);

    /**
     * Restricted to the given test ids and environment.
     */
    ExecStatusBarBean createStatusBarForIssue(Issue issue, Set<Long> tests, TestEnvironment environment);

    ExecStatusBarBean createStatusBarForStatuses(List<TestRunStatus> testRunStatuses);

    ExecStatusBarBean createStatusBarForStatusesAndVersion(List<TestRunStatus> testRunStatuses, Version version);

    ExecStatusBarBean createTestSetStatusBar(Issue testSet);

    /**
     * Scoped to one execution, version and test environment.
     */
    ExecStatusBarBean createVersionStatusBar(Issue testExecution, Version version, TestEnvironment testEnvironment);

    /**
     * Returns one DatasetStatusMap for all the runs rather than a single bar, unlike the other
     * methods here.
     */
    DatasetStatusMap createRunStatusBars(List<TestRun> testRuns);
}
