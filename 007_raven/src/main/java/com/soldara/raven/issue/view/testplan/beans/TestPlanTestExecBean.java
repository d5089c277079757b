package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.ExecStatusBarBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB bean for one test execution row of a test plan, as the Test Plan panel lists them: the link between the
 * execution and the plan, the execution issue, the columns of the user's layout, the status bar of its test runs
 * and its test environments.
 */
@XmlRootElement(name = "testPlanTestExecEntry")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanTestExecBean {

    /**
     * linkId and rank are primitive ints, so an unset value marshals as 0. The Long ids can be
     * null and are then left out.
     */
    @XmlElement(name = "linkId")
    private int linkId;

    @XmlElement(name = "testExecId")
    private Long testExecId;

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "summary")
    private String summary;

    @XmlElement(name = "projectId")
    private Long projectId;

    @XmlElement(name = "rank")
    private int rank;

    /**
     * The columns of the user's layout, held as string pairs.
     */
    @XmlElement(name = "userColumns")
    private Map<String, String> userColumns;

    @XmlElement(name = "statusBar")
    private ExecStatusBarBean statusBar;

    /**
     * Null when the constructor was given null, and then left out of the output.
     */
    @XmlElement(name = "environments")
    private List<String> environments;

    /**
     * No-arg constructor for JAXB unmarshalling; userColumns starts as an empty map.
     */
    private TestPlanTestExecBean() {
        // Starting empty means a bean built this way returns an empty map rather than null when no
        // columns are set.
        userColumns = new HashMap<>();
    }

    /**
     * Keeps the caller's map and list, not copies.
     */
    public TestPlanTestExecBean(int linkId, Long testExecId, String key, String summary, Long projectId, int rank,
                                Map<String, String> userColumns, ExecStatusBarBean statusBar, List<String> environments) {
        this.linkId = linkId;
        this.testExecId = testExecId;
        this.key = key;
        this.summary = summary;
        this.projectId = projectId;
        this.rank = rank;
        // Unlike the no-arg constructor, a null map passed here stays null.
        this.userColumns = userColumns;
        this.statusBar = statusBar;
        this.environments = environments;
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public Long getTestExecId() {
        return testExecId;
    }

    public void setTestExecId(Long testExecId) {
        this.testExecId = testExecId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Returns the held map itself, so changes made through it show in this bean.
     */
    public Map<String, String> getUserColumns() {
        return userColumns;
    }

    public void setUserColumns(Map<String, String> userColumns) {
        this.userColumns = userColumns;
    }

    public ExecStatusBarBean getStatusBar() {
        return statusBar;
    }

    public void setStatusBar(ExecStatusBarBean statusBar) {
        this.statusBar = statusBar;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<String> getEnvironments() {
        return environments;
    }

    public void setEnvironments(List<String> environments) {
        this.environments = environments;
    }
}
