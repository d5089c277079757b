package com.soldara.raven.appmigration.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cucumber example result of a migrated test run, with its steps.
 */
public class MigrationTestExampleResult {

    private final int testRunId;
    /**
     * May be null, unlike the test run id.
     */
    private final Integer testRunResultId;
    private final int tableIndex;
    private final int rank;
    private final String row;
    private final int status;
    private final long duration;
    private final List<ExampleStepRecord> steps;

    public MigrationTestExampleResult(int testRunId, Integer testRunResultId, int tableIndex, int rank, String row, int status, long duration, List<ExampleStepRecord> steps) {
        this.testRunId = testRunId;
        this.testRunResultId = testRunResultId;
        this.tableIndex = tableIndex;
        this.rank = rank;
        this.row = row;
        this.status = status;
        this.duration = duration;
        // Copied, so later changes to the passed list do not reach this result. A null list throws
        // NullPointerException.
        this.steps = new ArrayList<>(steps);
    }

    public int getTestRunId() {
        return testRunId;
    }

    public Integer getTestRunResultId() {
        return testRunResultId;
    }

    public int getTableIndex() {
        return tableIndex;
    }

    public int getRank() {
        return rank;
    }

    public String getRow() {
        return row;
    }

    public int getStatus() {
        return status;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The internal list, so changes through it, like those of addStep, alter this result.
     */
    public List<ExampleStepRecord> getSteps() {
        return steps;
    }

    public void addStep(ExampleStepRecord step) {
        steps.add(step);
    }
}
