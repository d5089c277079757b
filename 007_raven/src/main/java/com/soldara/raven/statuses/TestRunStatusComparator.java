package com.soldara.raven.statuses;

import com.soldara.raven.requirement.RequirementStatus;

import java.util.Comparator;

/**
 * Orders statuses by how much they weigh in an aggregate: PASS lowest, then TODO, EXECUTING, ABORTED and FAIL
 * highest. A custom status ranks by its requirement status, next to the native status of the same kind.
 */
public class TestRunStatusComparator implements Comparator<TestRunStatus>
{
    @Override
    public int compare(TestRunStatus first, TestRunStatus second)
    {
        return Integer.compare(rank(first), rank(second));
    }

    private static int rank(TestRunStatus status)
    {
        // A null status ranks lowest, below PASS.
        if (status == null) {
            return -1;
        }
        if (status.isNative() && status instanceof NativeTestRunStatus) {
            switch ((NativeTestRunStatus) status) {
                case PASS: return 0;
                case TODO: return 2;
                case EXECUTING: return 4;
                case ABORTED: return 6;
                // Covers FAIL and any other native value.
                default: return 8;
            }
        }
        // Also reached by a status that claims to be native but is not the enum.
        RequirementStatus requirementStatus = status.getRequirementStatus();
        if (requirementStatus == RequirementStatus.OK) {
            return 1;
        }
        if (requirementStatus == RequirementStatus.NOK) {
            return 7;
        }
        return 3;
    }
}
