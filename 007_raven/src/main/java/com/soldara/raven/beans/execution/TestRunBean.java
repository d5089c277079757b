package com.soldara.raven.beans.execution;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * One test run as read or written through its fields by JAXB.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunBean {
    private String testKey;
    private Long testId;
    /**
     * Boxed, so an unset version stays null.
     */
    private Integer testVersionId;
    private String testVersion;
    private TestInfoBean testInfo;
    private String type;
    private String start;
    private String finish;
    private String comment;
    private String status;
    private String executedBy;
    private String assignee;
    /**
     * evidence and evidences are separate lists: evidence starts null and evidences starts empty,
     * and nothing here merges them.
     */
    private List<EvidenceBean> evidence;
    private List<EvidenceBean> evidences = new ArrayList<>();
    /**
     * examples, steps and results start empty so they can be appended to directly.
     */
    private List<String> examples = new ArrayList<>();
    private List<TestStepResultBean> steps = new ArrayList<>();
    /**
     * defects, iterations and customFields start null, unlike the lists above, so readers must
     * check for null.
     */
    private List<String> defects;
    private List<IterationBean> iterations;
    private List<UpdateTestRunCustomFields<?>> customFields;
    private List<ContextResultBean> results = new ArrayList<>();

    public TestRunBean() {
    }

    public String getTestKey() {
        return testKey;
    }

    public void setTestKey(String testKey) {
        this.testKey = testKey;
    }

    public Long getTestId() {
        return testId;
    }

    public void setTestId(Long testId) {
        this.testId = testId;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public void setTestVersion(String testVersion) {
        this.testVersion = testVersion;
    }

    public TestInfoBean getTestInfo() {
        return testInfo;
    }

    public void setTestInfo(TestInfoBean testInfo) {
        this.testInfo = testInfo;
    }

    /**
     * The type of the run or, when it names none, the one of its test info.
     */
    public String getType() {
        // An explicit type always wins over the test info, and with neither set the result is
        // null. For example, a null type and a test info of type Manual give Manual.
        return type != null || testInfo == null ? type : testInfo.getTestType();
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getFinish() {
        return finish;
    }

    public void setFinish(String finish) {
        this.finish = finish;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public void setExecutedBy(String executedBy) {
        this.executedBy = executedBy;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public List<EvidenceBean> getEvidence() {
        return evidence;
    }

    public void setEvidence(List<EvidenceBean> evidence) {
        this.evidence = evidence;
    }

    public List<EvidenceBean> getEvidences() {
        return evidences;
    }

    public void setEvidences(List<EvidenceBean> evidences) {
        this.evidences = evidences;
    }

    public List<String> getExamples() {
        return examples;
    }

    public void setExamples(List<String> examples) {
        this.examples = examples;
    }

    public List<TestStepResultBean> getSteps() {
        return steps;
    }

    public void setSteps(List<TestStepResultBean> steps) {
        this.steps = steps;
    }

    public List<String> getDefects() {
        return defects;
    }

    public void setDefects(List<String> defects) {
        this.defects = defects;
    }

    public List<IterationBean> getIterations() {
        return iterations;
    }

    public void setIterations(List<IterationBean> iterations) {
        this.iterations = iterations;
    }

    public List<UpdateTestRunCustomFields<?>> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<UpdateTestRunCustomFields<?>> customFields) {
        this.customFields = customFields;
    }

    public List<ContextResultBean> getResults() {
        return results;
    }

    public void setResults(List<ContextResultBean> results) {
        this.results = results;
    }

    /**
     * Returns the same testInfo as getTestInfo, under a second name.
     */
    public TestInfoBean getTestInfoBean() {
        return testInfo;
    }
}
