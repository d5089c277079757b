package com.soldara.raven.beans;

import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.CustomFieldType2;

/**
 * Immutable record of a field bound to a test run. Only the builder can create it.
 */
public class TestRunCfMementoBean {
    private TestRun testRun;
    private String fieldId;
    private String name;
    private CustomFieldType2 fieldType;
    private long rank;
    private boolean required;

    public TestRun getTestRun() {
        return testRun;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public CustomFieldType2 getFieldType() {
        return fieldType;
    }

    public long getRank() {
        return rank;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Builder.type is stored as fieldType.
     */
    private TestRunCfMementoBean(Builder builder) {
        this.testRun = builder.testRun;
        this.fieldId = builder.fieldId;
        this.name = builder.name;
        this.fieldType = builder.type;
        this.rank = builder.rank;
        this.required = builder.required;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields start as null, zero or false. Nothing is validated, so any value left unset passes
     * straight into the bean.
     */
    public static class Builder {
        private TestRun testRun;
        private String fieldId;
        private String name;
        private CustomFieldType2 type;
        private long rank;
        private boolean required;

        public Builder withTestRun(TestRun testRun) {
            this.testRun = testRun;
            return this;
        }

        public Builder withFieldId(String fieldId) {
            this.fieldId = fieldId;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withType(CustomFieldType2 type) {
            this.type = type;
            return this;
        }

        public Builder withRank(long rank) {
            this.rank = rank;
            return this;
        }

        public Builder withRequired(boolean required) {
            this.required = required;
            return this;
        }

        /**
         * Each call creates a new bean from the current values, so one builder can produce several
         * independent beans.
         */
        public TestRunCfMementoBean build() {
            return new TestRunCfMementoBean(this);
        }
    }
}
