package com.soldara.raven.model;

import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;

/**
 * What an analytics event about a test run reports: the statuses set and the size of the run.
 */
public class TestRunAnalyticsBean {

    /**
     * All fields are final, so a bean describes one event and is never changed after it is built.
     */
    private final TestRunStatus status;
    private final TestRunStatus iterationStatus;
    /**
     * A step status type, unlike the two run statuses above.
     */
    private final TestStepStatus stepResultStatus;
    private final int iterationCount;
    private final int stepCount;
    private final int paramsCount;
    private final boolean dataDriven;

    /**
     * Three int arguments follow each other: iterationCount, stepCount, paramsCount. Swapping them
     * still compiles, so keep this order at every call.
     */
    public TestRunAnalyticsBean(TestRunStatus status, TestRunStatus iterationStatus, TestStepStatus stepResultStatus,
                                int iterationCount, int stepCount, int paramsCount, boolean dataDriven) {
        this.status = status;
        this.iterationStatus = iterationStatus;
        this.stepResultStatus = stepResultStatus;
        this.iterationCount = iterationCount;
        this.stepCount = stepCount;
        this.paramsCount = paramsCount;
        this.dataDriven = dataDriven;
    }

    public TestRunStatus getStatus() {
        return status;
    }

    public TestRunStatus getIterationStatus() {
        return iterationStatus;
    }

    public TestStepStatus getStepResultStatus() {
        return stepResultStatus;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getParamsCount() {
        return paramsCount;
    }

    public boolean isDataDriven() {
        return dataDriven;
    }
}
