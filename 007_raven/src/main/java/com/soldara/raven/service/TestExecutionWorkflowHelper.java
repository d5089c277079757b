package com.soldara.raven.service;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import java.util.List;

/**
 * Workflow transitions of test executions.
 */
@RavenComponent
public interface TestExecutionWorkflowHelper {
    /**
     * Failures are added to errors; the boolean reports success.
     */
    boolean transitionIssueForExecution(Long issueId, ErrorCollection errors);

    /**
     * Transitions every run in the list; errors collects failures across all of them.
     */
    boolean transitionTestRuns(List<TestRun> testRuns, ErrorCollection errors);

    /**
     * Returns a boxed Boolean, unlike the two methods above; this variant also sets a resolution.
     */
    Boolean transitionToStatusWithResolution(Long issueId, ErrorCollection errors);

    /**
     * Same as transitionToStatusWithResolution, without the resolution.
     */
    Boolean transitionToStatus(Long issueId, ErrorCollection errors);
}
