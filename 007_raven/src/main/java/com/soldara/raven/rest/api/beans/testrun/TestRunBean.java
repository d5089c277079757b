package com.soldara.raven.rest.api.beans.testrun;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.VersionBean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A test run as the public API shows it: status, test and execution, people, dates, defects,
 * evidences, comment, environments, fix versions, test version and, by test type, its examples,
 * scenario outline or generic definition.
 */
@XmlRootElement(name = "testrun")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestRunBean {

    /**
     * With field access these field names are the element names in the output; renaming one
     * changes what the API shows.
     */
    private int id;
    private String status;
    private String color;
    private String testKey;
    private String testExecKey;
    private String testVersion;
    private String assignee;
    private String executedBy;
    private String startedOn;
    private String finishedOn;
    private String startedOnIso;
    private String finishedOnIso;
    /**
     * Boxed, so it can be left null.
     */
    private Long duration;
    private List<TestRunDefectBean> defects;
    private List<AttachmentBean> evidences;
    private String comment;
    private List<String> testEnvironments;
    private List<VersionBean> fixVersions;
    private boolean archived;
    /**
     * The test-type fields are not taken by the long constructor and are set apart; they stay null
     * when not set.
     */
    private List<TestExampleResultBean> examples;
    private String scenarioOutline;
    private String definition;

    /**
     * No-argument constructor for JAXB.
     */
    public TestRunBean() {
    }

    /**
     * Parameters are passed by position and their order differs from the field order: color,
     * archived and testVersion come last.
     */
    public TestRunBean(int id, String status, String testKey, String testExecKey, String assignee, String executedBy,
                       String startedOn, String finishedOn, String startedOnIso, String finishedOnIso, Long duration,
                       List<TestRunDefectBean> defects, List<AttachmentBean> evidences, String comment,
                       List<String> testEnvironments, List<VersionBean> fixVersions, String color, boolean archived,
                       String testVersion) {
        this.id = id;
        this.status = status;
        this.testKey = testKey;
        this.testExecKey = testExecKey;
        this.assignee = assignee;
        this.executedBy = executedBy;
        this.startedOn = startedOn;
        this.finishedOn = finishedOn;
        this.startedOnIso = startedOnIso;
        this.finishedOnIso = finishedOnIso;
        this.duration = duration;
        this.defects = defects;
        this.evidences = evidences;
        this.comment = comment;
        this.testEnvironments = testEnvironments;
        this.fixVersions = fixVersions;
        this.color = color;
        this.archived = archived;
        this.testVersion = testVersion;
    }

    /**
     * A copy of the shared fields, for the API versions that add their own.
     */
    protected TestRunBean(TestRunBean other) {
        // The lists are shared, not copied, so changing a list through one bean shows in the
        // other.
        this(other.id, other.status, other.testKey, other.testExecKey, other.assignee, other.executedBy, other.startedOn,
                other.finishedOn, other.startedOnIso, other.finishedOnIso, other.duration, other.defects, other.evidences,
                other.comment, other.testEnvironments, other.fixVersions, other.color, other.archived, other.testVersion);
        // Copied apart because the constructor called above does not take the test-type fields.
        this.examples = other.examples;
        this.scenarioOutline = other.scenarioOutline;
        this.definition = other.definition;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getColor() {
        return color;
    }

    public String getTestKey() {
        return testKey;
    }

    public String getTestExecKey() {
        return testExecKey;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public String getAssignee() {
        return assignee;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public String getStartedOn() {
        return startedOn;
    }

    public String getFinishedOn() {
        return finishedOn;
    }

    public String getStartedOnIso() {
        return startedOnIso;
    }

    public String getFinishedOnIso() {
        return finishedOnIso;
    }

    public Long getDuration() {
        return duration;
    }

    public List<TestRunDefectBean> getDefects() {
        return defects;
    }

    public List<AttachmentBean> getEvidences() {
        return evidences;
    }

    public String getComment() {
        return comment;
    }

    public List<String> getTestEnvironments() {
        return testEnvironments;
    }

    public List<VersionBean> getFixVersions() {
        return fixVersions;
    }

    public boolean isArchived() {
        return archived;
    }

    public List<TestExampleResultBean> getExamples() {
        return examples;
    }

    public void setExamples(List<TestExampleResultBean> examples) {
        this.examples = examples;
    }

    public String getScenarioOutline() {
        return scenarioOutline;
    }

    public void setScenarioOutline(String scenarioOutline) {
        this.scenarioOutline = scenarioOutline;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
