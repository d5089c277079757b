/*
 * Flat JSON payload for one test run in a migration. It gathers ids, status, people, timing
 * strings, comment, evidence, defects, custom field values and test type details. It also holds
 * step, example, precondition and result lists, a dataset summary, timer data, work logs and
 * call-step parameter sets. Everything arrives through one constructor, and afterwards only
 * comment, steps and results can be replaced through setters. Dates, durations and work time are
 * kept as strings exactly as supplied, with no parsing or checks.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunBean {

    @JsonProperty
    private final String testRunId;

    @JsonProperty
    private final String testIssueId;

    @JsonProperty
    private final String testVersionId;

    @JsonProperty
    private final String testExecIssueId;

    @JsonProperty
    private final String status;

    @JsonProperty
    private final String executedById;

    @JsonProperty
    private final String assigneeId;

    @JsonProperty
    private final String startedOn;

    @JsonProperty
    private final String finishedOn;

    /**
     * Not final, so setComment can overwrite it after construction.
     */
    @JsonProperty
    private String comment;

    @JsonProperty
    private final List<MigrationEvidenceBean> evidences;

    @JsonProperty
    private final List<String> defects;

    @JsonProperty
    private final List<MigrationTestRunCFBean> customfields;

    @JsonProperty
    private final String testType;

    @JsonProperty
    private final String generic;

    @JsonProperty
    private final String cucumber;

    @JsonProperty
    private final String cucumberType;

    /**
     * steps and results are not final because setSteps and setResults swap in new lists after
     * construction.
     */
    @JsonProperty
    private List<MigrationTestRunStepBean> steps;

    @JsonProperty
    private final List<MigrationTestRunExampleBean> examples;

    @JsonProperty
    private final List<MigrationTestRunPreConditionBean> preConditions;

    @JsonProperty
    private List<MigrationTestRunResultBean> results;

    @JsonProperty
    private final String createdOn;

    @JsonProperty
    private final MigrationDatasetTestRunBean dataset;

    /**
     * No getter exists for hasMemento, but the field annotation still makes Jackson write it.
     */
    @JsonProperty
    private final boolean hasMemento;

    @JsonProperty
    private final String testTypeType;

    @JsonProperty
    private final String workTime;

    @JsonProperty
    private final String initTimerDate;

    @JsonProperty
    private final List<String> workLogs;

    /**
     * The map is stored and returned as passed, so unlike the wrapped list fields it is not
     * read-only.
     */
    @JsonProperty
    private final Map<String, List<MigrationCallStepParameterBean>> callContextDatasets;

    /**
     * evidences, defects, customfields, steps, examples, preConditions and results must all be
     * non-null, because each is wrapped by Collections.unmodifiableList, which throws
     * NullPointerException on null. Empty lists are fine. The other reference arguments, including
     * workLogs and callContextDatasets, may be null.
     */
    public MigrationTestRunBean(String testRunId, String testIssueId, String testVersionId, String testExecIssueId, String status, String executedById, String assigneeId, String startedOn, String finishedOn, String comment, List<MigrationEvidenceBean> evidences, List<String> defects, List<MigrationTestRunCFBean> customfields, String testType, String generic, String cucumber, String cucumberType, List<MigrationTestRunStepBean> steps, List<MigrationTestRunExampleBean> examples, List<MigrationTestRunPreConditionBean> preConditions, List<MigrationTestRunResultBean> results, String createdOn, MigrationDatasetTestRunBean dataset, boolean hasMemento, String testTypeType, String workTime, String initTimerDate, List<String> workLogs, Map<String, List<MigrationCallStepParameterBean>> callContextDatasets) {
        this.testRunId = testRunId;
        this.testIssueId = testIssueId;
        this.testVersionId = testVersionId;
        this.testExecIssueId = testExecIssueId;
        this.status = status;
        this.executedById = executedById;
        this.assigneeId = assigneeId;
        this.startedOn = startedOn;
        this.finishedOn = finishedOn;
        this.comment = comment;
        this.evidences = Collections.unmodifiableList(evidences);
        this.defects = Collections.unmodifiableList(defects);
        this.customfields = Collections.unmodifiableList(customfields);
        this.testType = testType;
        this.generic = generic;
        this.cucumber = cucumber;
        this.cucumberType = cucumberType;
        // The wrapped views reject add, remove and set. Code that changes the steps or results
        // must build a new list and pass it to setSteps or setResults.
        this.steps = Collections.unmodifiableList(steps);
        this.examples = Collections.unmodifiableList(examples);
        this.preConditions = Collections.unmodifiableList(preConditions);
        this.results = Collections.unmodifiableList(results);
        this.createdOn = createdOn;
        this.dataset = dataset;
        this.hasMemento = hasMemento;
        this.testTypeType = testTypeType;
        this.workTime = workTime;
        this.initTimerDate = initTimerDate;
        // workLogs and callContextDatasets keep the caller's objects directly, so getWorkLogs and
        // getCallContextDatasets return those same mutable instances.
        this.workLogs = workLogs;
        this.callContextDatasets = callContextDatasets;
    }

    public String getTestIssueId() {
        return testIssueId;
    }

    public String getTestExecIssueId() {
        return testExecIssueId;
    }

    public String getStatus() {
        return status;
    }

    public String getExecutedById() {
        return executedById;
    }

    public String getAssigneeId() {
        return assigneeId;
    }

    public String getStartedOn() {
        return startedOn;
    }

    public String getFinishedOn() {
        return finishedOn;
    }

    public String getComment() {
        return comment;
    }

    public List<MigrationEvidenceBean> getEvidences() {
        return evidences;
    }

    public List<String> getDefects() {
        return defects;
    }

    public List<MigrationTestRunCFBean> getCustomfields() {
        return customfields;
    }

    public String getTestType() {
        return testType;
    }

    public String getGeneric() {
        return generic;
    }

    public String getCucumber() {
        return cucumber;
    }

    public String getCucumberType() {
        return cucumberType;
    }

    public List<MigrationTestRunStepBean> getSteps() {
        return steps;
    }

    public List<MigrationTestRunPreConditionBean> getPreConditions() {
        return preConditions;
    }

    public List<MigrationTestRunResultBean> getResults() {
        return results;
    }

    /**
     * Replaces the results list as given, without wrapping. This class sets no null exclusion for
     * serialization, so a null passed here would be written as a null results property.
     */
    public void setResults(List<MigrationTestRunResultBean> results) {
        this.results = results;
    }

    public List<MigrationTestRunExampleBean> getExamples() {
        return examples;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public MigrationDatasetTestRunBean getDataset() {
        return dataset;
    }

    public String getTestTypeType() {
        return testTypeType;
    }

    public String getTestVersionId() {
        return testVersionId;
    }

    public String getWorkTime() {
        return workTime;
    }

    public String getInitTimerDate() {
        return initTimerDate;
    }

    public List<String> getWorkLogs() {
        return workLogs;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Map<String, List<MigrationCallStepParameterBean>> getCallContextDatasets() {
        return callContextDatasets;
    }

    /**
     * Like setResults, this stores the list as given, so it stays mutable to whoever holds it.
     */
    public void setSteps(List<MigrationTestRunStepBean> steps) {
        this.steps = steps;
    }
}
