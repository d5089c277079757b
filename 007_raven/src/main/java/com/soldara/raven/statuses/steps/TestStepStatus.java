package com.soldara.raven.statuses.steps;

import com.soldara.raven.statuses.TestRunStatus;

/**
 * A status a test step result can take, mapped to the test run status it counts as.
 */
public interface TestStepStatus
{
    /**
     * Native statuses use their ordinal as the id; custom ones use their row id, which is never in
     * the native range.
     */
    int getId();

    String getName();

    String getDescription();

    String getColor();

    boolean isNative();

    TestRunStatus getTestRunStatus();
}
