package com.soldara.raven.service.analytics;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAnalyticsBean;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;

/**
 * Builds the data of the analytics events about test runs.
 */
@RavenComponent
public interface TestRunHelperService {
    /**
     * A step result set to a status of the run, for example when the whole run is passed.
     */
    TestRunAnalyticsBean createStepResultEventData(TestStepResult stepResult, TestRunStatus status);

    /**
     * Takes a step status directly, while createStepResultEventData takes a run status.
     */
    TestRunAnalyticsBean createStepStatusEvent(TestStepResult stepResult, TestStepStatus status);

    /**
     * The caller supplies dataDriven here instead of it being derived.
     */
    TestRunAnalyticsBean createTestRunEventData(TestRun testRun, boolean dataDriven);
}
