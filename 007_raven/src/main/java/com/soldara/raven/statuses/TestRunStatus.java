package com.soldara.raven.statuses;

import com.soldara.raven.requirement.RequirementStatus;

/**
 * A status a test run, iteration or example can take: native or custom.
 */
public interface TestRunStatus
{
    int getId();

    String getName();

    String getDescription();

    String getColor();

    boolean isFinal();

    /**
     * The comparator ranks by enum value only when this is true and the status really is a
     * NativeTestRunStatus.
     */
    boolean isNative();

    RequirementStatus getRequirementStatus();

    /**
     * The status of two combined results: the one ranked higher by {@link TestRunStatusComparator}.
     */
    TestRunStatus and(TestRunStatus other);
}
