/*
 * Carries one test run for a test plan view as an XML or JSON element, covering its issue,
 * summary, environment, current status, allowed transitions, assignee, execute permissions and
 * test type. JAXB binds the fields directly. Constructors take a TestRunStatus and wrap it in a
 * new TestRunStatusBean, and setNewStatus does the same, while setStatus accepts a ready bean. The
 * short constructor fills only the display fields, so callers that need ids, permissions or the
 * test type must use the full constructor or set them afterwards.
 */
package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.user.UserJsonBean;
import com.soldara.raven.model.TestType;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "testPlanTestRunBean")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanTestRunBean {

    @XmlElement(name = "testRunId")
    private int testRunId;

    @XmlElement(name = "issueKey")
    private String issueKey;

    @XmlElement(name = "summary")
    private String summary;

    @XmlElement(name = "environment")
    private String environment;

    @XmlElement(name = "status")
    private TestRunStatusBean status;

    /**
     * Kept by reference from the constructor or setter, so changes to the caller's list appear in
     * the output.
     */
    @XmlElement(name = "transitions")
    private List<TestRunStatusBean> transitions;

    @XmlElement(name = "hasStartedExecution")
    private boolean hasStartedExecution;

    @XmlElement(name = "executeHref")
    private String executeHref;

    /**
     * The Java name is assignee but the serialized element is testRunAssignee, so clients read
     * that key.
     */
    @XmlElement(name = "testRunAssignee")
    private UserJsonBean assignee;

    /**
     * Neither constructor sets this, so it stays null until setNewStatus is called.
     */
    @XmlElement(name = "newStatus")
    private TestRunStatusBean newStatus;

    @XmlElement(name = "canExecuteTest")
    private boolean canExecuteTest;

    @XmlElement(name = "canExecuteTestExecution")
    private boolean canExecuteTestExecution;

    @XmlElement(name = "disallowedExecuteMessage")
    private String disallowedExecuteMessage;

    /**
     * Two setters, setAssignTestRunByConfig and setCanAssignTestRunByConfig, both write this
     * field, and its getter has no is prefix.
     */
    @XmlElement(name = "canAssignTestRunByConfig")
    private boolean canAssignTestRunByConfig;

    /**
     * No setter exists, so only the full constructor can make this true.
     */
    @XmlElement(name = "hasMissingRequiredCustomFields")
    private boolean hasMissingRequiredCustomFields;

    @XmlElement(name = "testType")
    private TestType testType;

    @XmlElement(name = "showXEAExecutionLink")
    private boolean showXEAExecutionLink;

    /**
     * All references start null, flags false and testRunId 0, and binding then fills whatever
     * elements are present.
     */
    public TestPlanTestRunBean() {}

    public TestPlanTestRunBean(int testRunId, String issueKey, String summary, String environment, TestRunStatus status, List<TestRunStatusBean> transitions,
                               boolean hasStartedExecution, String executeHref, UserJsonBean assignee, boolean canExecuteTest,
                               boolean canExecuteTestExecution, String disallowedExecuteMessage, boolean canAssignTestRunByConfig,
                               boolean hasMissingRequiredCustomFields, TestType testType, boolean showXEAExecutionLink) {
        this.testRunId = testRunId;
        this.issueKey = issueKey;
        this.summary = summary;
        this.environment = environment;
        // The raw TestRunStatus is wrapped here, so the stored object is a new bean built from it.
        this.status = new TestRunStatusBean(status);
        this.transitions = transitions;
        this.hasStartedExecution = hasStartedExecution;
        this.executeHref = executeHref;
        this.assignee = assignee;
        this.canExecuteTest = canExecuteTest;
        this.canExecuteTestExecution = canExecuteTestExecution;
        this.disallowedExecuteMessage = disallowedExecuteMessage;
        this.canAssignTestRunByConfig = canAssignTestRunByConfig;
        this.hasMissingRequiredCustomFields = hasMissingRequiredCustomFields;
        this.testType = testType;
        this.showXEAExecutionLink = showXEAExecutionLink;
    }

    /**
     * testRunId stays 0, every permission flag and showXEAExecutionLink stay false, and
     * disallowedExecuteMessage, testType and newStatus stay null.
     */
    public TestPlanTestRunBean(String issueKey, String summary, String environment, TestRunStatus status, List<TestRunStatusBean> transitions,
                               boolean hasStartedExecution, String executeHref, UserJsonBean assignee) {
        this.issueKey = issueKey;
        this.summary = summary;
        this.environment = environment;
        this.status = new TestRunStatusBean(status);
        this.transitions = transitions;
        this.hasStartedExecution = hasStartedExecution;
        this.executeHref = executeHref;
        this.assignee = assignee;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public TestRunStatusBean getStatus() {
        return status;
    }

    /**
     * Takes the bean type directly, unlike the constructors, which take a TestRunStatus and wrap
     * it.
     */
    public void setStatus(TestRunStatusBean status) {
        this.status = status;
    }

    public List<TestRunStatusBean> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<TestRunStatusBean> transitions) {
        this.transitions = transitions;
    }

    public boolean isHasStartedExecution() {
        return hasStartedExecution;
    }

    public void setHasStartedExecution(boolean hasStartedExecution) {
        this.hasStartedExecution = hasStartedExecution;
    }

    public String getExecuteHref() {
        return executeHref;
    }

    public void setExecuteHref(String executeHref) {
        this.executeHref = executeHref;
    }

    public UserJsonBean getAssignee() {
        return assignee;
    }

    public void setAssignee(UserJsonBean assignee) {
        this.assignee = assignee;
    }

    public TestRunStatusBean getNewStatus() {
        return newStatus;
    }

    /**
     * Accepts a TestRunStatus while getNewStatus returns a TestRunStatusBean, so a getter value
     * cannot be passed straight back in.
     */
    public void setNewStatus(TestRunStatus status) {
        this.newStatus = new TestRunStatusBean(status);
    }

    public boolean isCanExecuteTest() {
        return canExecuteTest;
    }

    public void setCanExecuteTest(boolean canExecuteTest) {
        this.canExecuteTest = canExecuteTest;
    }

    public boolean isCanExecuteTestExecution() {
        return canExecuteTestExecution;
    }

    public void setCanExecuteTestExecution(boolean canExecuteTestExecution) {
        this.canExecuteTestExecution = canExecuteTestExecution;
    }

    public String getDisallowedExecuteMessage() {
        return disallowedExecuteMessage;
    }

    public void setDisallowedExecuteMessage(String disallowedExecuteMessage) {
        this.disallowedExecuteMessage = disallowedExecuteMessage;
    }

    /**
     * Because binding goes through the field, this getter's name has no effect on the serialized
     * key.
     */
    public boolean canAssignTestRunByConfig() {
        return canAssignTestRunByConfig;
    }

    public void setAssignTestRunByConfig(boolean canAssignTestRunByConfig) {
        this.canAssignTestRunByConfig = canAssignTestRunByConfig;
    }

    public boolean isHasMissingRequiredCustomFields() {
        return hasMissingRequiredCustomFields;
    }

    /**
     * Writes the same field as setAssignTestRunByConfig, so either can be called.
     */
    public void setCanAssignTestRunByConfig(boolean canAssignTestRunByConfig) {
        this.canAssignTestRunByConfig = canAssignTestRunByConfig;
    }

    public TestType getTestType() {
        return testType;
    }

    public void setTestType(TestType testType) {
        this.testType = testType;
    }

    public int getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(int testRunId) {
        this.testRunId = testRunId;
    }

    public boolean isShowXEAExecutionLink() {
        return showXEAExecutionLink;
    }

    public void setShowXEAExecutionLink(boolean showXEAExecutionLink) {
        this.showXEAExecutionLink = showXEAExecutionLink;
    }
}
