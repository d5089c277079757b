package com.soldara.raven.appmigration.model;

/**
 * A defect linked to a migrated test run, or to one of its step results.
 */
public class MigrationDefect {

    private final int testRunId;
    /**
     * Null when the defect is linked to the test run itself rather than to a step result.
     */
    private final Integer stepResultId;
    private final long defectIssueId;

    public MigrationDefect(int testRunId, Integer stepResultId, long defectIssueId) {
        this.testRunId = testRunId;
        this.stepResultId = stepResultId;
        this.defectIssueId = defectIssueId;
    }

    public int getTestRunId() {
        return testRunId;
    }

    public Integer getStepResultId() {
        return stepResultId;
    }

    public long getDefectIssueId() {
        return defectIssueId;
    }
}
