package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.statuses.TestRunStatus;

/**
 * Records status changes of test runs as activities.
 */
@RavenComponent
public interface TestRunStatusChangeActivityService {
    /**
     * This is the iteration form of logStatusChange. The status given applies to the named
     * iteration of the run.
     */
    void logIterationStatusChange(TestRun run, TestRunIteration iteration, TestRunStatus status);

    void logStatusChange(TestRun run, TestRunStatus status);
}
