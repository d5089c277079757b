/*
 * Holds one test run as a flat data bean that both Jackson 1 (org.codehaus) and Jackson 2
 * (com.fasterxml) can read and write. Its defects, steps, step results, evidence, examples,
 * results, iterations, activity and requirements are held as nested beans and lists. Instances
 * come from one of two places. A mapper uses the public no-argument constructor and writes the
 * annotated private fields directly. Code instead uses the nested Builder, which gathers values
 * through chained with-calls and passes them all to the private constructor in build(). There are
 * no setters, so after construction state changes only through the lists and Dates that the
 * getters hand out.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;

import java.util.Date;
import java.util.List;

@DoNotObfuscate
public class TestRunCMJ {

    /**
     * Both JsonProperty annotations are present, so each Jackson generation maps the private field
     * under its own name without needing a setter.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private TestMementoCMJ testMemento;

    /**
     * testIssueId and testExecutionId are long, unlike the int id and testVersionId, so values
     * above 2147483647 fit here but would not fit in those.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long testIssueId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String testIssueKey;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long testExecutionId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String testExecutionKey;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int testVersionId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String testVersionName;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int rank;

    /**
     * The status is a plain int code that is stored as given, with no mapping or range check in
     * this class. If the property is absent from the JSON, it stays at 0.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int status;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String comment;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String executedBy;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String assignedId;

    /**
     * Each Date is held by reference. If a caller later mutates the Date it passed in, or the one
     * a getter returns, this run changes too.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Date startDate;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Date finishedDate;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Date createdOn;

    /**
     * Every list field keeps the exact List the builder or mapper supplied, with no copy and no
     * null-to-empty step. A list that was never set reads back as null, so callers must check
     * before iterating.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestRunDefectCMJ> defects;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<PreCondCMJ> preconditions;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<CustomFieldCMJ> customFields;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestStepMementoCMJ> steps;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestStepResultCMJ> stepResults;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestCallMemCMJ> testCallMementos;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestRunEvidenceCMJ> evidences;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestRunExamplesCMJ> examples;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestRunResultCMJ> results;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private TimeTrackingCMJ timeTracking;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestRunIterationCMJ> iterations;

    /**
     * The dataset field is the only one typed with a bean from outside this package, so its JSON
     * shape is whatever DatasetRestBean maps to.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private DatasetRestBean dataset;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestRunActivityCMJ> activity;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestRunRequirementsCMJ> requirements;

    /**
     * The archived field is kept as a String rather than a boolean and is not parsed here. It is
     * null when never set.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String archived;


    /**
     * This constructor leaves every field at 0 or null. Jackson needs it to create the bean before
     * filling fields, so removing it would break deserialization.
     */
    public TestRunCMJ(){ }

    /**
     * Only the Builder calls this private constructor. Its parameter order differs from the field
     * order, because evidences, archived and stepResults come last. Several neighbouring
     * parameters also share a type: rank and status are both int, comment, executedBy and
     * assignedId are all String, and startDate, finishedDate and createdOn are all Date. A swapped
     * argument in build() therefore compiles silently. A new field has to be added here, in the
     * Builder, in build() and as a getter.
     */
    private TestRunCMJ(int id, TestMementoCMJ testMemento, long testIssueId, String testIssueKey, long testExecutionId,
                       String testExecutionKey, int testVersionId, String testVersionName, int rank, int status,
                       String comment, String executedBy, String assignedId, Date startDate, Date finishedDate,
                       Date createdOn, List<TestRunDefectCMJ> defects, List<PreCondCMJ> preconditions,
                       List<CustomFieldCMJ> customFields, List<TestStepMementoCMJ> steps,
                       List<TestCallMemCMJ> testCallMementos, List<TestRunExamplesCMJ> examples,
                       List<TestRunResultCMJ> results, TimeTrackingCMJ timeTracking,
                       List<TestRunIterationCMJ> iterations, DatasetRestBean dataset,
                       List<TestRunActivityCMJ> activity, List<TestRunRequirementsCMJ> requirements,
                       List<TestRunEvidenceCMJ> evidences, String archived, List<TestStepResultCMJ> stepResults) {
        this.id = id;
        this.testMemento = testMemento;
        this.testIssueId = testIssueId;
        this.testIssueKey = testIssueKey;
        this.testExecutionId = testExecutionId;
        this.testExecutionKey = testExecutionKey;
        this.testVersionId = testVersionId;
        this.testVersionName = testVersionName;
        this.rank = rank;
        this.status = status;
        this.comment = comment;
        this.executedBy = executedBy;
        this.assignedId = assignedId;
        this.startDate = startDate;
        this.finishedDate = finishedDate;
        this.createdOn = createdOn;
        this.defects = defects;
        this.preconditions = preconditions;
        this.customFields = customFields;
        this.steps = steps;
        this.testCallMementos = testCallMementos;
        this.examples = examples;
        this.results = results;
        this.timeTracking = timeTracking;
        this.iterations = iterations;
        this.dataset = dataset;
        this.activity = activity;
        this.requirements = requirements;
        this.evidences = evidences;
        this.archived = archived;
        this.stepResults = stepResults;
    }

    public int getId() { return id; }

    public TestMementoCMJ getTestMemento() {
        return testMemento;
    }

    public long getTestIssueId() {
        return testIssueId;
    }

    public String getTestIssueKey() {
        return testIssueKey;
    }

    public long getTestExecutionId() {
        return testExecutionId;
    }

    public String getTestExecutionKey() {
        return testExecutionKey;
    }

    public int getTestVersionId() {
        return testVersionId;
    }

    public String getTestVersionName() {
        return testVersionName;
    }

    public int getRank() {
        return rank;
    }

    public int getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public String getAssignedId() {
        return assignedId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getFinishedDate() {
        return finishedDate;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    /**
     * The getters return the stored references rather than copies, so adding to or removing from a
     * returned list alters this run.
     */
    public List<TestRunDefectCMJ> getDefects() {
        return defects;
    }

    public List<PreCondCMJ> getPreconditions() {
        return preconditions;
    }

    public List<CustomFieldCMJ> getCustomFields() {
        return customFields;
    }

    public List<TestStepMementoCMJ> getSteps() {
        return steps;
    }

    public List<TestCallMemCMJ> getTestCallMementos() {
        return testCallMementos;
    }

    public List<TestRunExamplesCMJ> getExamples() {
        return examples;
    }

    public List<TestRunResultCMJ> getResults() {
        return results;
    }

    public TimeTrackingCMJ getTimeTracking() {
        return timeTracking;
    }

    public List<TestRunIterationCMJ> getIterations() {
        return iterations;
    }

    public DatasetRestBean getDataset() {
        return dataset;
    }

    public List<TestRunActivityCMJ> getActivity() {
        return activity;
    }

    public List<TestRunRequirementsCMJ> getRequirements() {
        return requirements;
    }

    public List<TestRunEvidenceCMJ> getEvidences() {
        return evidences;
    }

    public String getArchived() {
        return archived;
    }

    public List<TestStepResultCMJ> getStepResults() {
        return stepResults;
    }

    /**
     * Create the Builder with new TestRunCMJ.Builder(). Each with-method overwrites the previous
     * value and returns the same builder for chaining, so a repeated call keeps only the last
     * value. Any value never set reaches the constructor as 0 or null.
     */
    public static class Builder {
        private int id;
        private TestMementoCMJ testMemento;
        private long testIssueId;
        private String testIssueKey;
        private long testExecutionId;
        private String testExecutionKey;
        private int testVersionId;
        private String testVersionName;
        private int rank;
        private int status;
        private String comment;
        private String executedBy;
        private String assignedId;
        private Date startDate;
        private Date finishedDate;
        private Date createdOn;
        private List<TestRunDefectCMJ> defects;
        private List<PreCondCMJ> preconditions;
        private List<CustomFieldCMJ> customFields;
        private List<TestStepMementoCMJ> steps;
        private List<TestCallMemCMJ> testCallMementos;
        private List<TestRunExamplesCMJ> examples;
        private List<TestRunResultCMJ> results;
        private TimeTrackingCMJ timeTracking;
        private List<TestRunIterationCMJ> iterations;
        private DatasetRestBean dataset;
        private List<TestRunActivityCMJ> activity;
        private List<TestRunRequirementsCMJ> requirements;
        private List<TestRunEvidenceCMJ> evidences;
        private String archived;
        private List<TestStepResultCMJ> stepResults;

        public Builder withId(int id) {
            this.id = id;
            return this;
        }

        public Builder withTestMemento(TestMementoCMJ testMemento) {
            this.testMemento = testMemento;
            return this;
        }

        public Builder withTestIssueId(long testIssueId) {
            this.testIssueId = testIssueId;
            return this;
        }

        public Builder withTestIssueKey(String testIssueKey) {
            this.testIssueKey = testIssueKey;
            return this;
        }

        public Builder withTestExecutionId(long testExecutionId) {
            this.testExecutionId = testExecutionId;
            return this;
        }

        public Builder withTestExecutionKey(String testExecutionKey) {
            this.testExecutionKey = testExecutionKey;
            return this;
        }

        public Builder withTestVersionId(int testVersionId) {
            this.testVersionId = testVersionId;
            return this;
        }

        public Builder withTestVersionName(String testVersionName) {
            this.testVersionName = testVersionName;
            return this;
        }

        public Builder withRank(int rank) {
            this.rank = rank;
            return this;
        }

        public Builder withStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder withComment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder withExecutedBy(String executedBy) {
            this.executedBy = executedBy;
            return this;
        }

        public Builder withAssignedId(String assignedId) {
            this.assignedId = assignedId;
            return this;
        }

        public Builder withStartDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder withFinishedDate(Date finishedDate) {
            this.finishedDate = finishedDate;
            return this;
        }

        public Builder withCreatedOn(Date createdOn) {
            this.createdOn = createdOn;
            return this;
        }

        /**
         * The builder stores the list reference itself. A null argument is accepted and ends up as
         * a null field on the run.
         */
        public Builder withDefects(List<TestRunDefectCMJ> defects) {
            this.defects = defects;
            return this;
        }

        public Builder withPreconditions(List<PreCondCMJ> preconditions) {
            this.preconditions = preconditions;
            return this;
        }

        public Builder withCustomFields(List<CustomFieldCMJ> customFields) {
            this.customFields = customFields;
            return this;
        }

        public Builder withSteps(List<TestStepMementoCMJ> steps) {
            this.steps = steps;
            return this;
        }

        public Builder withTestCallMementos(List<TestCallMemCMJ> testCallMementos) {
            this.testCallMementos = testCallMementos;
            return this;
        }

        public Builder withExamples(List<TestRunExamplesCMJ> examples) {
            this.examples = examples;
            return this;
        }

        public Builder withResults(List<TestRunResultCMJ> results) {
            this.results = results;
            return this;
        }

        public Builder withTimeTracking(TimeTrackingCMJ timeTracking) {
            this.timeTracking = timeTracking;
            return this;
        }

        public Builder withIterations(List<TestRunIterationCMJ> iterations) {
            this.iterations = iterations;
            return this;
        }

        public Builder withDataset(DatasetRestBean dataset) {
            this.dataset = dataset;
            return this;
        }

        public Builder withActivity(List<TestRunActivityCMJ> activity) {
            this.activity = activity;
            return this;
        }

        public Builder withRequirements(List<TestRunRequirementsCMJ> requirements) {
            this.requirements = requirements;
            return this;
        }

        public Builder withEvidences(List<TestRunEvidenceCMJ> evidences) {
            this.evidences = evidences;
            return this;
        }

        public Builder withArchived(String archived) {
            this.archived = archived;
            return this;
        }

        public Builder withStepResults(List<TestStepResultCMJ> stepResults) {
            this.stepResults = stepResults;
            return this;
        }

        /**
         * build() can be called more than once, and each call yields a new TestRunCMJ. All runs
         * built this way share the builder's current lists and Dates, so changing one of them
         * afterwards shows in every run built from it. Arguments follow constructor order, not
         * field order.
         */
        public TestRunCMJ build() {
            return new TestRunCMJ(id, testMemento, testIssueId, testIssueKey, testExecutionId, testExecutionKey,
                    testVersionId, testVersionName, rank, status, comment, executedBy, assignedId, startDate,
                    finishedDate, createdOn, defects, preconditions, customFields, steps, testCallMementos, examples,
                    results, timeTracking, iterations, dataset, activity, requirements, evidences, archived,
                    stepResults);
        }
    }
}
