package com.soldara.raven.appmigration.beans.dataset;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A migrated dataset: the key joining it to its rows, the entity it belongs to and its parameter definitions.
 */
@DoNotObfuscate
public class MigrationDatasetBean {

    /**
     * Rows join their dataset through this same id.
     */
    @JsonProperty
    private final String datasetId;

    /**
     * Only the owner fields set on the builder are filled. The rest stay null.
     */
    @JsonProperty
    private final String testIssueId;

    @JsonProperty
    private final String testVersionId;

    @JsonProperty
    private final String testPlanIssueId;

    @JsonProperty
    private final String testRunId;

    @JsonProperty
    private final String testExecutionIssueId;

    @JsonProperty
    private final String calledTestIssueId;

    @JsonProperty
    private final String stepId;

    /**
     * The parameter definitions the rows' values refer to by id.
     */
    @JsonProperty
    private final List<MigrationParameterBean> parameters;

    private MigrationDatasetBean(Builder builder) {
        this.datasetId = builder.datasetId;
        this.testIssueId = builder.testIssueId;
        this.testVersionId = builder.testVersionId;
        this.testPlanIssueId = builder.testPlanIssueId;
        this.testRunId = builder.testRunId;
        this.testExecutionIssueId = builder.testExecutionIssueId;
        this.calledTestIssueId = builder.calledTestIssueId;
        this.stepId = builder.stepId;
        // The list is held as given, not copied, and is null if never set.
        this.parameters = builder.parameters;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public String getTestIssueId() {
        return testIssueId;
    }

    public String getTestVersionId() {
        return testVersionId;
    }

    public String getTestPlanIssueId() {
        return testPlanIssueId;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public String getTestExecutionIssueId() {
        return testExecutionIssueId;
    }

    public String getCalledTestIssueId() {
        return calledTestIssueId;
    }

    public String getStepId() {
        return stepId;
    }

    public List<MigrationParameterBean> getParameters() {
        return parameters;
    }

    /**
     * Each setter returns the builder. Unset fields stay null.
     */
    public static class Builder {

        private String datasetId;
        private String testIssueId;
        private String testVersionId;
        private String testPlanIssueId;
        private String testRunId;
        private String testExecutionIssueId;
        private String calledTestIssueId;
        private String stepId;
        private List<MigrationParameterBean> parameters;

        public Builder datasetId(String datasetId) {
            this.datasetId = datasetId;
            return this;
        }

        public Builder testIssueId(String testIssueId) {
            this.testIssueId = testIssueId;
            return this;
        }

        public Builder testVersionId(String testVersionId) {
            this.testVersionId = testVersionId;
            return this;
        }

        public Builder testPlanIssueId(String testPlanIssueId) {
            this.testPlanIssueId = testPlanIssueId;
            return this;
        }

        public Builder testRunId(String testRunId) {
            this.testRunId = testRunId;
            return this;
        }

        public Builder testExecutionIssueId(String testExecutionIssueId) {
            this.testExecutionIssueId = testExecutionIssueId;
            return this;
        }

        public Builder calledTestIssueId(String calledTestIssueId) {
            this.calledTestIssueId = calledTestIssueId;
            return this;
        }

        public Builder stepId(String stepId) {
            this.stepId = stepId;
            return this;
        }

        public Builder parameters(List<MigrationParameterBean> parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Each call builds a new bean. Beans built from one builder share its parameters list.
         */
        public MigrationDatasetBean build() {
            return new MigrationDatasetBean(this);
        }
    }
}
