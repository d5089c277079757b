/*
 * Describes one test entry shown in a test execution, serialized by JAXB as a testExecEntry
 * element with field access. The XML names come from the annotations on the fields rather than
 * from the accessor names. The full constructor fills every field except statusBarBean, which only
 * setStatusBarBean assigns. The public no-arg constructor leaves references null, booleans false
 * and rank 0. Most fields pair a getter with a setter, but entityValues has only a getter, so it
 * changes only through the constructor or JAXB unmarshalling.
 */
package com.soldara.raven.issue.view.testexec.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.user.UserJsonBean;
import com.soldara.raven.model.TestType;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "testExecEntry")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestExecTestBean
{
    /**
     * Mapped as an XML attribute on testExecEntry rather than a child element; being an Integer it
     * may be null, in which case JAXB writes no attribute.
     */
    @XmlAttribute
    private Integer id;
    @XmlElement(name = "testIssueKey")
    private String testIssueKey;
    @XmlElement(name = "testIssueId")
    private Long testIssueId;
    @XmlElement(name = "testExecProjectId")
    private Long testExecProjectId;
    @XmlElement(name = "testType")
    private TestType testType;
    @XmlElement(name = "exists")
    private boolean exists;
    @XmlElement(name = "rank")
    private int rank;
    @XmlElement(name = "status")
    private TestRunStatusBean status;
    /**
     * The false initializer matches the Java default for boolean; the full constructor overwrites
     * it with its argument.
     */
    @XmlElement(name = "startedExecuting")
    private boolean startedExecuting = false;
    @XmlElement(name = "canExecute")
    private boolean canExecute;
    @XmlElement(name = "disallowedExecuteMessage")
    private String disallowedExecuteMessage;
    @XmlElement(name = "transitions")
    private List<TestRunStatusBean> transitions;
    /**
     * JAXB writes this map as a userColumns element holding one entry per mapping, each with a key
     * and a value child.
     */
    @XmlElement(name = "userColumns")
    private Map<String, String> userColumns;
    @XmlElement(name = "assignee")
    private UserJsonBean assignee;
    /**
     * Not a constructor parameter, so it stays null until setStatusBarBean is called.
     */
    @XmlElement(name = "statusBarBean")
    private ExecStatusBarBean statusBarBean;
    /**
     * No name is given, so JAXB uses the field name entityValues as the element name.
     */
    @XmlElement
    private FieldValuesBean entityValues;
    @XmlElement(name = "hasMissingCustomFields")
    private boolean hasMissingCustomFields;
    @XmlElement(name = "showXEAExecutionLink")
    private boolean showXEAExecutionLink;
    @XmlElement(name = "executionAllowedIfRestrictedToAssignee")
    private boolean executionAllowedIfRestrictedToAssignee;


    public TestExecTestBean()
    {
        // For XML serialization
    }

    /**
     * Parameter order differs from field order: userColumns comes before status, and assignee and
     * disallowedExecuteMessage follow transitions. Six boolean parameters are spread across the
     * list, so a swapped positional argument still compiles. Check the order here when adding or
     * moving a parameter.
     */
    public TestExecTestBean(Integer id, String testIssueKey, Long testIssueId, Long testExecProjectId, TestType testType, boolean exists, int rank,
                            Map<String, String> userColumns, TestRunStatusBean status, boolean startedExecuting, boolean canExecute,
                            List<TestRunStatusBean> transitions, UserJsonBean assignee, String disallowedExecuteMessage, FieldValuesBean entityValues,
                            boolean hasMissingCustomFields, boolean showXEAExecutionLink, boolean executionAllowedIfRestrictedToAssignee)
    {
        this.id = id;
        this.testIssueKey = testIssueKey;
        this.testIssueId = testIssueId;
        this.testExecProjectId = testExecProjectId;
        this.testType = testType;
        this.exists = exists;
        this.rank = rank;
        this.status = status;
        this.startedExecuting = startedExecuting;
        this.canExecute = canExecute;
        this.transitions = transitions;
        this.userColumns = userColumns;
        this.assignee = assignee;
        this.disallowedExecuteMessage = disallowedExecuteMessage;
        this.entityValues = entityValues;
        this.hasMissingCustomFields = hasMissingCustomFields;
        this.showXEAExecutionLink = showXEAExecutionLink;
        this.executionAllowedIfRestrictedToAssignee = executionAllowedIfRestrictedToAssignee;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getTestIssueKey()
    {
        return testIssueKey;
    }

    public void setTestIssueKey(String testIssueKey)
    {
        this.testIssueKey = testIssueKey;
    }

    public TestType getTestType()
    {
        return testType;
    }

    public void setTestType(TestType testType)
    {
        this.testType = testType;
    }

    public boolean isExists()
    {
        return exists;
    }

    public void setExists(boolean exists)
    {
        this.exists = exists;
    }

    /**
     * rank is a primitive int, so it reads 0 rather than null when never set.
     */
    public int getRank()
    {
        return rank;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }

    public TestRunStatusBean getStatus()
    {
        return status;
    }

    public void setStatus(TestRunStatusBean status)
    {
        this.status = status;
    }

    public List<TestRunStatusBean> getTransitions()
    {
        return transitions;
    }

    public void setTransitions(List<TestRunStatusBean> transitions)
    {
        this.transitions = transitions;
    }

    public Map<String, String> getUserColumns()
    {
        return userColumns;
    }

    public void setUserColumns(Map<String, String> userColumns)
    {
        this.userColumns = userColumns;
    }

    public UserJsonBean getAssignee()
    {
        return assignee;
    }

    public void setAssignee(UserJsonBean assignee)
    {
        this.assignee = assignee;
    }

    public boolean isStartedExecuting()
    {
        return startedExecuting;
    }

    public void setStartedExecuting(boolean startedExecuting)
    {
        this.startedExecuting = startedExecuting;
    }

    public boolean isCanExecute()
    {
        return canExecute;
    }

    public void setCanExecute(boolean canExecute)
    {
        this.canExecute = canExecute;
    }

    public String getDisallowedExecuteMessage()
    {
        return disallowedExecuteMessage;
    }

    public void setDisallowedExecuteMessage(String disallowedExecuteMessage)
    {
        this.disallowedExecuteMessage = disallowedExecuteMessage;
    }

    public boolean isExecutionAllowedIfRestrictedToAssignee()
    {
        return executionAllowedIfRestrictedToAssignee;
    }

    /**
     * The method name adds Is to the property name; XML output is unaffected because JAXB reads
     * the field directly, and the matching getter is isExecutionAllowedIfRestrictedToAssignee.
     */
    public void setIsExecutionAllowedIfRestrictedToAssignee(boolean executionAllowedIfRestrictedToAssignee)
    {
        this.executionAllowedIfRestrictedToAssignee = executionAllowedIfRestrictedToAssignee;
    }

    public FieldValuesBean getEntityValues()
    {
        return entityValues;
    }

    public ExecStatusBarBean getStatusBarBean()
    {
        return statusBarBean;
    }

    public void setStatusBarBean(ExecStatusBarBean statusBarBean)
    {
        this.statusBarBean = statusBarBean;
    }

    public boolean isHasMissingCustomFields()
    {
        return hasMissingCustomFields;
    }

    public void setHasMissingCustomFields(boolean hasMissingCustomFields)
    {
        this.hasMissingCustomFields = hasMissingCustomFields;
    }

    public boolean isShowXEAExecutionLink()
    {
        return showXEAExecutionLink;
    }

    public void setShowXEAExecutionLink(boolean showXEAExecutionLink)
    {
        this.showXEAExecutionLink = showXEAExecutionLink;
    }

    /**
     * testExecProjectId and testIssueId are boxed Longs, so they return null on an instance made
     * by the no-arg constructor.
     */
    public Long getTestExecProjectId()
    {
        return testExecProjectId;
    }

    public void setTestExecProjectId(Long testExecProjectId)
    {
        this.testExecProjectId = testExecProjectId;
    }

    public Long getTestIssueId()
    {
        return testIssueId;
    }

    public void setTestIssueId(Long testIssueId)
    {
        this.testIssueId = testIssueId;
    }
}
