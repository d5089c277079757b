package com.soldara.raven.appmigration.model;

/**
 * A step memento of a migrated test run; value is the step custom field value where it was read.
 */
public class MigrationTestStepMemento {

    private final int id;
    private final int testRunId;
    private final int index;
    /**
     * May be null. This id is a Long, while testStepId is an Integer.
     */
    private final Long testCallMementoId;
    private final Integer testStepId;
    private final String step;
    private final String data;
    private final String expectedResult;
    /**
     * Null unless a custom field value was read and passed to the builder.
     */
    private final String value;

    private MigrationTestStepMemento(Builder builder) {
        this.id = builder.id;
        this.testRunId = builder.testRunId;
        this.index = builder.index;
        this.testCallMementoId = builder.testCallMementoId;
        this.testStepId = builder.testStepId;
        this.step = builder.step;
        this.data = builder.data;
        this.expectedResult = builder.expectedResult;
        this.value = builder.value;
    }

    public int getId() {
        return id;
    }

    public int getTestRunId() {
        return testRunId;
    }

    public int getIndex() {
        return index;
    }

    public Long getTestCallMementoId() {
        return testCallMementoId;
    }

    public Integer getTestStepId() {
        return testStepId;
    }

    public String getStep() {
        return step;
    }

    public String getData() {
        return data;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public String getValue() {
        return value;
    }

    /**
     * Fields not set keep Java defaults: 0 for the ints, null for the others. build checks
     * nothing, and each build copies the current values, so one builder can make several mementos.
     */
    public static class Builder {

        private int id;
        private int testRunId;
        private int index;
        private Long testCallMementoId;
        private Integer testStepId;
        private String step;
        private String data;
        private String expectedResult;
        private String value;

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder testRunId(int testRunId) {
            this.testRunId = testRunId;
            return this;
        }

        public Builder index(int index) {
            this.index = index;
            return this;
        }

        public Builder testCallMementoId(Long testCallMementoId) {
            this.testCallMementoId = testCallMementoId;
            return this;
        }

        public Builder testStepId(Integer testStepId) {
            this.testStepId = testStepId;
            return this;
        }

        public Builder step(String step) {
            this.step = step;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder expectedResult(String expectedResult) {
            this.expectedResult = expectedResult;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public MigrationTestStepMemento build() {
            return new MigrationTestStepMemento(this);
        }
    }
}
