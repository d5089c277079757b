package com.soldara.raven.beans;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.BeanUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestResultBean {

    @XmlAttribute
    private Integer id;

    @XmlAttribute
    private Integer rank;

    @XmlAttribute
    private AttachmentBean attachment;

    @XmlElement(name = "context")
    private String context;

    @XmlElement(name = "log")
    private String log;

    @XmlElement(name = "duration")
    private String duration;

    @XmlElement(name = "status")
    private String status;

    @XmlElement(name = "statusDescription")
    private String statusDescription;


    @XmlElement(name = "examples")
    private List<TestExampleResultBean> examples;


    public static TestResultBean create(final TestRunResult result, final List<TestExampleResultBean> exampleResultBeans) {
        // Get status
        TestStatusManager testStatusManager = ComponentAccessor.getOSGiComponentInstanceOfType(TestStatusManager.class);
        TestRunStatus status = testStatusManager.findStatus(result.getTestResultStatus());
        if (status == null) {
            status = NativeTestRunStatus.TODO;
        }
        return new TestResultBean(result, status, exampleResultBeans);
    }

    /**
     * Same as the two-argument create, then sets the attachment. A null attachmentBean leaves the
     * attribute unset.
     */
    public static TestResultBean create(final TestRunResult result, final List<TestExampleResultBean> exampleResultBeans, final AttachmentBean attachmentBean) {
        final TestResultBean testResultBean = create(result, exampleResultBeans);
        testResultBean.setAttachment(attachmentBean);
        return testResultBean;
    }


    /**
     * Starts examples as an empty list rather than null.
     */
    public TestResultBean() {
        examples = new ArrayList<TestExampleResultBean>();
    }

    private TestResultBean(final TestRunResult result, final TestRunStatus status,
                           final List<TestExampleResultBean> exampleResultBeans) {
        super();
        this.id = result.getID();
        this.rank = result.getTestResultRank();
        this.context = result.getTestResultName();
        this.log = result.getTestResultLog();
        // The duration is treated as nanoseconds, and toMinutes and toSeconds both truncate.
        // Example: 125,000,000,000 ns gives minutes 2 and seconds 125, which after subtracting 120
        // seconds becomes "2 min, 5 sec". 7,500,000,000 ns gives minutes 0 and seconds 7, so the
        // text is "7 sec" and the half second is dropped. Anything under one second goes to
        // BeanUtils.toFormattedMilliseconds.
        final long minutes = TimeUnit.NANOSECONDS.toMinutes(result.getTestResultDuration());
        final long seconds = TimeUnit.NANOSECONDS.toSeconds(result.getTestResultDuration());
        if (minutes > 0) {
            this.duration = String.format("%d min, %d sec", minutes, (seconds - TimeUnit.MINUTES.toSeconds(minutes)));
        } else if (seconds > 0) {
            this.duration = String.format("%d sec", seconds);
        } else {
            this.duration = BeanUtils.toFormattedMilliseconds(result.getTestResultDuration());
        }
        // Only the status name and description are kept, not the status object itself.
        this.status = status.getName();
        this.statusDescription = status.getDescription();
        // The example list is kept as passed, not copied.
        this.examples = exampleResultBeans;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<TestExampleResultBean> getExamples() {
        return examples;
    }

    public void setExamples(List<TestExampleResultBean> examples) {
        this.examples = examples;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public AttachmentBean getAttachment() {
        return attachment;
    }

    public void setAttachment(AttachmentBean attachment) {
        this.attachment = attachment;
    }
}
