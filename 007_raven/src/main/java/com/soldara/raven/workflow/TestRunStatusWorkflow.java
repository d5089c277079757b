package com.soldara.raven.workflow;

import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.statuses.TestRunStatus;

/**
 * The statuses a test run or an iteration may be set to, given its steps, examples and the settings.
 */
public interface TestRunStatusWorkflow
{
    /**
     * Whether the run may be set to this status.
     */
    boolean isAllowedStatus(TestRun run, TestRunStatus status);

    TestRunStatus[] getAllowedStatuses(TestRun run);

    /**
     * Iterations get their own allowed statuses, apart from those of the run.
     */
    TestRunStatus[] getAllowedIterationStatuses(TestRunIteration iteration);
}
