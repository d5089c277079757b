/*
 * Holds one test run for XML export through JAXB, with field access: each non-static field becomes
 * part of the TestTestRunEntry element, id as an attribute and the rest as child elements. Callers
 * fill it through either constructor, and the Issue-based one simply takes the id and test
 * execution key from the issue and delegates to the other. The start and finish Date values are
 * turned into text once, in the constructor, with a single shared formatter that is guarded by a
 * lock because SimpleDateFormat keeps mutable state. All later changes go through plain setters
 * that copy nothing and recompute nothing.
 */
package com.soldara.raven.export.beans;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.TestExampleResultBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.TestStepResultBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TestTestRunEntry")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestRunEntryBean {

    /**
     * Pattern gives a two-digit day, two-digit month, four-digit year and 24-hour time, so a run
     * started at 9:07 in the evening shows its time as "21:07". The JVM's default time zone and
     * locale apply. The instance is shared by every bean, which is why each use is inside
     * synchronized (FORMATTER).
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    /**
     * Written as an XML attribute of the root element, not as a child element.
     */
    @XmlAttribute
    private Long id;
    /**
     * The XML names come from the name attributes rather than from the field names, e.g.
     * requirementKeys is written as "requirements". A field can be renamed in Java without
     * changing the output, but changing a name attribute changes the exported XML.
     */
    @XmlElement(name = "fixVersions")
    private List<String> fixVersions;
    @XmlElement(name = "requirements")
    private List<String> requirementKeys;
    @XmlElement(name = "preConditions")
    private List<String> preConditionKeys;
    @XmlElement(name = "systemRevision")
    private String systemRevision;
    @XmlElement(name = "ExecBy")
    private String execBy;
    @XmlElement(name = "ExecByKey")
    private String execByKey;
    /**
     * These two fields have no annotation, yet with XmlAccessType.FIELD JAXB still maps them,
     * under their field names, alongside the preformatted start and finish strings.
     */
    private Date startDate;
    private Date finishDate;
    /**
     * Text form of startDate made in the constructor; it is an empty string, not null, when
     * startDate is null, so the element is still written, just empty.
     */
    @XmlElement(name = "start")
    private String start;
    @XmlElement(name = "finish")
    private String finish;
    @XmlElement(name = "testStepsAttachments")
    private List<AttachmentBean> testStepsAttachments;
    @XmlElement(name = "status")
    private TestRunStatusBean status;
    @XmlElement(name = "testStepDefects")
    private List<TestRunDefectBean> testStepDefects;
    @XmlElement(name = "executionDefectKeys")
    private List<String> executionDefectKeys;
    @XmlElement(name = "transitions")
    private List<TestRunStatusBean> transitions;
    @XmlElement(name = "comment")
    private String comment;
    @XmlElement(name = "testKey")
    private String testKey;
    @XmlElement(name = "assignee")
    private String assignee;
    @XmlElement(name = "assigneeKey")
    private String assigneeKey;
    @XmlElement(name = "testExecutionKey")
    private String testExecutionKey;
    /**
     * The list field is named testStepResultBeans but is written as "testStepResults". The same
     * renaming applies to examplesResults, testExecutionEvidences and attachments below.
     */
    @XmlElement(name = "testStepResults")
    private List<TestStepResultBean> testStepResultBeans;
    @XmlElement(name = "examplesResults")
    private List<TestExampleResultBean> testExampleResultBeans;
    @XmlElement(name = "testExecutionEvidences")
    private List<AttachmentBean> executionEvidences;
    @XmlElement(name = "testStepsEvidences")
    private List<AttachmentBean> testStepsEvidences;
    @XmlElement(name = "attachments")
    private List<AttachmentBean> attachmentBeans;
    @XmlElement(name = "testTestSetKeys")
    private List<String> testTestSetKeys;
    /**
     * A nullable Integer; when it is null, JAXB leaves the rank element out.
     */
    @XmlElement(name = "rank")
    private Integer rank;

    /**
     * Convenience constructor for a run tied to a Jira issue. The issue must not be null, because
     * its id and key are read straight away.
     */
    public TestRunEntryBean(final Issue issue,
                            final List<String> fixVersions,
                            final String systemRevision,
                            final String execBy,
                            final Date startDate,
                            final Date finishDate,
                            final List<AttachmentBean> testStepsAttachments,
                            final TestRunStatusBean status,
                            final List<TestRunDefectBean> testStepDefects,
                            final String comment,
                            final String testKey,
                            final List<String> preConditionKeys,
                            final List<String> requirementKeys,
                            final List<String> executionDefectKeys,
                            final List<AttachmentBean> executionEvidences,
                            final List<AttachmentBean> testStepsEvidences,
                            final List<AttachmentBean> attachmentBeans,
                            final List<String> testTestSetKeys,
                            final List<TestStepResultBean> testStepResultBeans,
                            final List<TestExampleResultBean> testExampleResultBeans,
                            final List<TestRunStatusBean> transitions,
                            final String assignee,
                            final String assigneeKey,
                            final String execByKey,
                            final Integer rank) {
        // issue.getKey() is passed in the testExecutionKey position, just after testKey, so the
        // issue given here is treated as the test execution and not the test.
        this(issue.getId(), fixVersions, systemRevision, execBy, startDate, finishDate, testStepsAttachments, status,
                testStepDefects, comment, testKey, issue.getKey(), preConditionKeys, requirementKeys, executionDefectKeys,
                executionEvidences, testStepsEvidences, attachmentBeans, testTestSetKeys, testStepResultBeans, testExampleResultBeans,
                transitions, assignee, assigneeKey, execByKey, rank);
    }

    /**
     * Full constructor. Every list and object argument is stored as the same reference, so later
     * changes the caller makes to those lists show up in this bean and in the exported XML.
     */
    public TestRunEntryBean(final Long id,
                            final List<String> fixVersions,
                            final String systemRevision,
                            final String execBy,
                            final Date startDate,
                            final Date finishDate,
                            final List<AttachmentBean> testStepsAttachments,
                            final TestRunStatusBean status,
                            final List<TestRunDefectBean> testStepDefects,
                            final String comment,
                            final String testKey,
                            final String testExecutionKey,
                            final List<String> preConditionKeys,
                            final List<String> requirementKeys,
                            final List<String> executionDefectKeys,
                            final List<AttachmentBean> executionEvidences,
                            final List<AttachmentBean> testStepsEvidences,
                            final List<AttachmentBean> attachmentBeans,
                            final List<String> testTestSetKeys,
                            final List<TestStepResultBean> testStepResultBeans,
                            final List<TestExampleResultBean> testExampleResultBeans,
                            final List<TestRunStatusBean> transitions,
                            final String assignee,
                            final String assigneeKey,
                            final String execByKey,
                            final Integer rank) {
        this.id = id;
        this.fixVersions = fixVersions;
        this.systemRevision = systemRevision;
        this.execBy = execBy;
        this.startDate = startDate;
        this.finishDate = finishDate;
        // The lock is needed because SimpleDateFormat.format is not thread-safe and FORMATTER is
        // static. Without it, beans built on several threads at once could get garbled start or
        // finish text.
        synchronized (FORMATTER) {
            // A null date becomes "" rather than null. A non-null date goes through the dd-MM-yyyy
            // HH:mm pattern, so any seconds and milliseconds are dropped.
            this.start = startDate != null ? FORMATTER.format(startDate) : "";
            this.finish = finishDate != null ? FORMATTER.format(finishDate) : "";
        }
        this.testStepsAttachments = testStepsAttachments;
        this.status = status;
        this.testStepDefects = testStepDefects;
        this.comment = comment;
        this.testKey = testKey;
        this.testExecutionKey = testExecutionKey;
        this.preConditionKeys = preConditionKeys;
        this.requirementKeys = requirementKeys;
        this.executionDefectKeys = executionDefectKeys;
        this.executionEvidences = executionEvidences;
        this.testStepsEvidences = testStepsEvidences;
        this.attachmentBeans = attachmentBeans;
        this.testTestSetKeys = testTestSetKeys;
        this.testStepResultBeans = testStepResultBeans;
        this.testExampleResultBeans = testExampleResultBeans;
        this.transitions = transitions;
        this.assignee = assignee;
        this.assigneeKey = assigneeKey;
        this.execByKey = execByKey;
        this.rank = rank;
    }

    public String getTestExecutionKey() {
        return testExecutionKey;
    }

    public void setTestExecutionKey(final String testExecutionKey) {
        this.testExecutionKey = testExecutionKey;
    }

    public String getTestKey() {
        return testKey;
    }

    public void setTestKey(final String testKey) {
        this.testKey = testKey;
    }

    public List<TestRunStatusBean> getTransitions() {
        return transitions;
    }

    public void setTransitions(final List<TestRunStatusBean> transitions) {
        this.transitions = transitions;
    }

    public List<TestStepResultBean> getTestStepResultBeans() {
        return testStepResultBeans;
    }

    public void setTestStepResultBeans(final List<TestStepResultBean> testStepResultBeans) {
        this.testStepResultBeans = testStepResultBeans;
    }

    public List<TestExampleResultBean> getTestExampleResultBeans() {
        return testExampleResultBeans;
    }

    public void setTestExampleResultBeans(final List<TestExampleResultBean> testExampleResultBeans) {
        this.testExampleResultBeans = testExampleResultBeans;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public List<String> getFixVersions() {
        return fixVersions;
    }

    public void setFixVersions(final List<String> fixVersions) {
        this.fixVersions = fixVersions;
    }

    public String getSystemRevision() {
        return systemRevision;
    }

    public void setSystemRevision(final String systemRevision) {
        this.systemRevision = systemRevision;
    }

    public String getExecBy() {
        return execBy;
    }

    public void setExecBy(final String execBy) {
        this.execBy = execBy;
    }

    public String getStart() {
        return start;
    }

    /**
     * Sets the exported text directly, without touching startDate, so the two can disagree after
     * this call.
     */
    public void setStart(final String start) {
        this.start = start;
    }

    public String getFinish() {
        return finish;
    }

    public void setFinish(final String finish) {
        this.finish = finish;
    }

    public TestRunStatusBean getStatus() {
        return status;
    }

    public void setStatus(final TestRunStatusBean status) {
        this.status = status;
    }

    public List<TestRunDefectBean> getTestStepDefects() {
        return testStepDefects;
    }

    public void setTestStepDefects(final List<TestRunDefectBean> testStepDefects) {
        this.testStepDefects = testStepDefects;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Does not reformat start; the exported start text keeps the value computed in the constructor
     * unless setStart is also called.
     */
    public void setStartDate(final Date startDate) {
        this.startDate = startDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(final Date finishDate) {
        this.finishDate = finishDate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public List<AttachmentBean> getTestStepsAttachments() {
        return testStepsAttachments;
    }

    public void setTestStepsAttachments(final List<AttachmentBean> testStepsAttachments) {
        this.testStepsAttachments = testStepsAttachments;
    }

    public List<String> getRequirementKeys() {
        return requirementKeys;
    }

    public void setRequirementKeys(final List<String> requirementKeys) {
        this.requirementKeys = requirementKeys;
    }

    public List<String> getPreConditionKeys() {
        return preConditionKeys;
    }

    public void setPreConditionKeys(final List<String> preConditionKeys) {
        this.preConditionKeys = preConditionKeys;
    }

    public List<String> getExecutionDefectKeys() {
        return executionDefectKeys;
    }

    public void setExecutionDefectKeys(final List<String> executionDefectKeys) {
        this.executionDefectKeys = executionDefectKeys;
    }

    public List<AttachmentBean> getExecutionEvidences() {
        return executionEvidences;
    }

    public void setExecutionEvidences(final List<AttachmentBean> executionEvidences) {
        this.executionEvidences = executionEvidences;
    }

    public List<AttachmentBean> getTestStepsEvidences() {
        return testStepsEvidences;
    }

    public void setTestStepsEvidences(final List<AttachmentBean> testStepsEvidences) {
        this.testStepsEvidences = testStepsEvidences;
    }

    public List<AttachmentBean> getAttachmentBeans() {
        return attachmentBeans;
    }

    public void setAttachmentBeans(final List<AttachmentBean> attachmentBeans) {
        this.attachmentBeans = attachmentBeans;
    }

    public List<String> getTestTestSetKeys() {
        return testTestSetKeys;
    }

    public void setTestTestSetKeys(final List<String> testTestSetKeys) {
        this.testTestSetKeys = testTestSetKeys;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(final String assignee) {
        this.assignee = assignee;
    }

    public String getExecByKey() {
        return execByKey;
    }

    public void setExecByKey(final String execByKey) {
        this.execByKey = execByKey;
    }

    public String getAssigneeKey() {
        return assigneeKey;
    }

    public void setAssigneeKey(final String assigneeKey) {
        this.assigneeKey = assigneeKey;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }
}
