package com.soldara.raven.dao.bean;

/**
 * Immutable holder of one count for a pair of test run id and status id.
 */
public class TestRunStatusRecord {

    private final long testRunId;
    private final int statusId;
    private final int count;

    public TestRunStatusRecord(long testRunId, int statusId, int count) {
        this.testRunId = testRunId;
        this.statusId = statusId;
        this.count = count;
    }

    public long getTestRunId() {
        return testRunId;
    }

    public int getStatusId() {
        return statusId;
    }

    public int getCount() {
        return count;
    }
}
