package com.soldara.raven.issue.view.test.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestRunStatusBean;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of a test's test runs panel: the test run, identified by its Test Execution, with its status, people,
 * dates and the values of the user's columns (rendered from the Test Execution's fields).
 */
@XmlRootElement(name = "testTestRunEntry")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestTestRunBean
{
    /**
     * Only id is an XML attribute; every other field is an element named like the field.
     */
    @XmlAttribute
    private Integer id;
    @XmlElement(name = "testIssueKey")
    private String testIssueKey;
    @XmlElement(name = "testExecKey")
    private String testExecKey;
    /**
     * Holds the run's stored execution id even when the execution issue could not be loaded, so it
     * can be set while the key and summary are null.
     */
    @XmlElement(name = "testExecId")
    private Long testExecId;
    @XmlElement(name = "testExecSummary")
    private String testExecSummary;
    @XmlElement(name = "status")
    private TestRunStatusBean status;
    @XmlElement(name = "assignee")
    private String assignee;
    @XmlElement(name = "executedBy")
    private String executedBy;
    @XmlElement(name = "startedOn")
    private Date startedOn;
    @XmlElement(name = "finishedOn")
    private Date finishedOn;
    /**
     * A primitive, so it is always written, as false when the run cannot be executed.
     */
    @XmlElement(name = "canExecute")
    private boolean canExecute;
    /**
     * Column id to the rendered HTML of the execution's field, in layout order. The factory passes
     * an empty map, not null, when the execution issue is missing.
     */
    @XmlElement(name = "userColumns")
    private Map<String, String> userColumns;

    /**
     * JAXB needs a no-argument constructor to unmarshal.
     */
    private TestTestRunBean()
    {
        // For XML serialization
    }

    /**
     * The map and dates are held as given and are not copied.
     */
    public TestTestRunBean(Integer id, String testIssueKey, String testExecKey, Long testExecId, String testExecSummary,
                           TestRunStatusBean status, String assignee, String executedBy, Date startedOn, Date finishedOn,
                           boolean canExecute, Map<String, String> userColumns)
    {
        this.id = id;
        this.testIssueKey = testIssueKey;
        this.testExecKey = testExecKey;
        this.testExecId = testExecId;
        this.testExecSummary = testExecSummary;
        this.status = status;
        this.assignee = assignee;
        this.executedBy = executedBy;
        this.startedOn = startedOn;
        this.finishedOn = finishedOn;
        this.canExecute = canExecute;
        this.userColumns = userColumns;
    }

    public Integer getId()
    {
        return id;
    }

    public String getTestIssueKey()
    {
        return testIssueKey;
    }

    public String getTestExecKey()
    {
        return testExecKey;
    }

    public Long getTestExecId()
    {
        return testExecId;
    }

    public String getTestExecSummary()
    {
        return testExecSummary;
    }

    public TestRunStatusBean getStatus()
    {
        return status;
    }

    public String getAssignee()
    {
        return assignee;
    }

    public String getExecutedBy()
    {
        return executedBy;
    }

    public Date getStartedOn()
    {
        return startedOn;
    }

    public Date getFinishedOn()
    {
        return finishedOn;
    }

    public boolean isCanExecute()
    {
        return canExecute;
    }

    public Map<String, String> getUserColumns()
    {
        return userColumns;
    }
}
