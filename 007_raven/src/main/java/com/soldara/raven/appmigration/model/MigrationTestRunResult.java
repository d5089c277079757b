package com.soldara.raven.appmigration.model;

/**
 * An automated result of a migrated test run.
 */
public class MigrationTestRunResult {

    private final int id;
    private final int testRunId;
    private final int rank;
    private final String name;
    private final String log;
    private final long duration;
    private final int status;

    /**
     * id, testRunId and rank are adjacent ints with no checks. Swapping them still compiles, so
     * callers must keep this order.
     */
    public MigrationTestRunResult(int id, int testRunId, int rank, String name, String log, long duration, int status) {
        this.id = id;
        this.testRunId = testRunId;
        this.rank = rank;
        this.name = name;
        this.log = log;
        this.duration = duration;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public int getTestRunId() {
        return testRunId;
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public String getLog() {
        return log;
    }

    public long getDuration() {
        return duration;
    }

    public int getStatus() {
        return status;
    }
}
