package com.soldara.raven.appmigration.model;

/**
 * An iteration of a migrated test run.
 */
public class MigrationIteration {

    private final long id;
    private final int testRunId;
    private final int rank;
    private final int status;

    private MigrationIteration(Builder builder) {
        this.id = builder.id;
        this.testRunId = builder.testRunId;
        this.rank = builder.rank;
        this.status = builder.status;
    }

    public long getId() {
        return id;
    }

    public int getTestRunId() {
        return testRunId;
    }

    public int getRank() {
        return rank;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Fields not set stay 0, and build checks nothing, so a missing id gives an iteration with id
     * 0. Each build copies the current values, so one builder can be reused.
     */
    public static class Builder {

        private long id;
        private int testRunId;
        private int rank;
        private int status;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder testRunId(int testRunId) {
            this.testRunId = testRunId;
            return this;
        }

        public Builder rank(int rank) {
            this.rank = rank;
            return this;
        }

        public Builder status(int status) {
            this.status = status;
            return this;
        }

        public MigrationIteration build() {
            return new MigrationIteration(this);
        }
    }
}
