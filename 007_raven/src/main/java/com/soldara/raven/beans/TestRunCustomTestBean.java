package com.soldara.raven.beans;

import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import java.util.List;
import java.util.Map;

/**
 * Mutable run shape that the V1 and V2 subclasses extend with steps. Every field stays null, zero
 * or false until it is set.
 */
public class TestRunCustomTestBean {
    /**
     * A primitive int, so an id that was never set reads as 0 and cannot be told apart from a real
     * id of 0.
     */
    private int id;
    private String testExecKey;
    private String testKey;
    private String testVersion;
    private String type;
    private String status;
    private String assignee;
    private String executedBy;
    /**
     * Start and finish are plain strings; no date format is enforced here.
     */
    private String start;
    private String finish;
    private String comment;
    private boolean archived;
    /**
     * Lists and the map are stored by reference, not copied, and remain null until set.
     */
    private List<String> defects;
    private List<EvidenceBean> evidences;
    private List<String> examples;
    private List<ContextResultBean> results;
    private List<String> testEnvironments;
    /**
     * Values are untyped Object, so the code that fills the map decides what each entry holds.
     */
    private Map<String, Object> testIssueFields;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTestExecKey() {
        return testExecKey;
    }

    public void setTestExecKey(String testExecKey) {
        this.testExecKey = testExecKey;
    }

    public String getTestKey() {
        return testKey;
    }

    public void setTestKey(String testKey) {
        this.testKey = testKey;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public void setTestVersion(String testVersion) {
        this.testVersion = testVersion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public void setExecutedBy(String executedBy) {
        this.executedBy = executedBy;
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

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public List<String> getDefects() {
        return defects;
    }

    public void setDefects(List<String> defects) {
        this.defects = defects;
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

    public List<ContextResultBean> getResults() {
        return results;
    }

    public void setResults(List<ContextResultBean> results) {
        this.results = results;
    }

    public List<String> getTestEnvironments() {
        return testEnvironments;
    }

    public void setTestEnvironments(List<String> testEnvironments) {
        this.testEnvironments = testEnvironments;
    }

    public Map<String, Object> getTestIssueFields() {
        return testIssueFields;
    }

    public void settestIssueFields(Map<String, Object> testIssueFields) {
        this.testIssueFields = testIssueFields;
    }
}
