package com.soldara.raven.appmigration.model;

/**
 * A step result of a migrated test run.
 */
public class MigrationTestStepResult {

    private final int id;
    private final int testRunId;
    private final Integer testStepId;
    private final String comment;
    private final int status;
    private final String actualResult;
    /**
     * May be null, unlike the memento id.
     */
    private final Long testRunIterationId;
    /**
     * A primitive int, so an unset memento id reads as 0, never as null.
     */
    private final int testStepMementoId;

    private MigrationTestStepResult(Builder builder) {
        this.id = builder.id;
        this.testRunId = builder.testRunId;
        this.testStepId = builder.testStepId;
        this.comment = builder.comment;
        this.status = builder.status;
        this.actualResult = builder.actualResult;
        this.testRunIterationId = builder.testRunIterationId;
        this.testStepMementoId = builder.testStepMementoId;
    }

    public int getId() {
        return id;
    }

    public int getTestRunId() {
        return testRunId;
    }

    public Integer getTestStepId() {
        return testStepId;
    }

    public String getComment() {
        return comment;
    }

    public int getStatus() {
        return status;
    }

    public String getActualResult() {
        return actualResult;
    }

    public Long getTestRunIterationId() {
        return testRunIterationId;
    }

    public int getTestStepMementoId() {
        return testStepMementoId;
    }

    /**
     * Unset fields keep Java defaults: 0 for id, testRunId, status and testStepMementoId, and null
     * for the rest. build checks nothing.
     */
    public static class Builder {

        private int id;
        private int testRunId;
        private Integer testStepId;
        private String comment;
        private int status;
        private String actualResult;
        private Long testRunIterationId;
        private int testStepMementoId;

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder testRunId(int testRunId) {
            this.testRunId = testRunId;
            return this;
        }

        public Builder testStepId(Integer testStepId) {
            this.testStepId = testStepId;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder status(int status) {
            this.status = status;
            return this;
        }

        public Builder actualResult(String actualResult) {
            this.actualResult = actualResult;
            return this;
        }

        public Builder testRunIterationId(Long testRunIterationId) {
            this.testRunIterationId = testRunIterationId;
            return this;
        }

        public Builder testStepMementoId(int testStepMementoId) {
            this.testStepMementoId = testStepMementoId;
            return this;
        }

        public MigrationTestStepResult build() {
            return new MigrationTestStepResult(this);
        }
    }
}
