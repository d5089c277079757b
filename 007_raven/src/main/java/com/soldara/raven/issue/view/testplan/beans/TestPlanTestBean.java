/*
 * Carries one test entry of a test plan as an XML or JSON element named testPlanTestEntry, with
 * its link id, key, project, rank, per-user column values, assignee, latest status, execute
 * permission and message, drag flag and test id. JAXB reads and writes the fields directly, and
 * the getters and setters give the same fields to Java callers.
 */
package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.user.UserJsonBean;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes the binding use each annotated field, so renaming a getter or setter does not
 * change the serialized form, but renaming an element name does.
 */
@XmlRootElement(name = "testPlanTestEntry")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanTestBean {

    @XmlElement(name = "linkId")
    private int linkId;

    @XmlElement(name = "key")
    private String key;

    @XmlElement(name = "testPlanProjectId")
    private Long testPlanProjectId;

    @XmlElement(name = "rank")
    private int rank;

    @XmlElement(name = "userColumns")
    private Map<String, String> userColumns;

    @XmlElement(name = "assignee")
    private UserJsonBean assignee;

    @XmlElement(name = "latestStatus")
    private String latestStatus;

    @XmlElement(name = "canExecute")
    private boolean canExecute;

    @XmlElement(name = "disallowedExecuteMessage")
    private String disallowedExecuteMessage;

    @XmlElement(name = "draggable")
    private boolean draggable;

    @XmlElement(name = "testId")
    private Long testId;

    /**
     * Binding creates instances through this constructor, and starting userColumns as an empty map
     * means such a bean never begins with a null map.
     */
    private TestPlanTestBean() {
        userColumns = new HashMap<>();
    }

    /**
     * Every value is stored as given, including null, and the map is kept by reference. Argument
     * order differs from field order (rank comes ninth), and several parameters share a type, so
     * swapped int, String, Long or boolean arguments still compile.
     */
    public TestPlanTestBean(int linkId, String key,
                            Long testPlanProjectId,
                            Map<String, String> userColumns,
                            UserJsonBean assignee,
                            String latestStatus,
                            boolean canExecute,
                            String disallowedExecuteMessage,
                            int rank,
                            boolean draggable,
                            Long testId) {
        this.linkId = linkId;
        this.key = key;
        this.testPlanProjectId = testPlanProjectId;
        this.userColumns = userColumns;
        this.assignee = assignee;
        this.latestStatus = latestStatus;
        this.canExecute = canExecute;
        this.disallowedExecuteMessage = disallowedExecuteMessage;
        this.rank = rank;
        this.draggable = draggable;
        this.testId = testId;
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns the bean's own map, not a copy, so changes through it alter what is serialized.
     */
    public Map<String, String> getUserColumns() {
        return userColumns;
    }

    public void setUserColumns(Map<String, String> userColumns) {
        this.userColumns = userColumns;
    }

    public UserJsonBean getAssignee() {
        return assignee;
    }

    public void setAssignee(UserJsonBean assignee) {
        this.assignee = assignee;
    }

    public String getLatestStatus() {
        return latestStatus;
    }

    public void setLatestStatus(String latestStatus) {
        this.latestStatus = latestStatus;
    }

    public boolean isCanExecute() {
        return canExecute;
    }

    public void setCanExecute(boolean canExecute) {
        this.canExecute = canExecute;
    }

    public String getDisallowedExecuteMessage() {
        return disallowedExecuteMessage;
    }

    public void setDisallowedExecuteMessage(String disallowedExecuteMessage) {
        this.disallowedExecuteMessage = disallowedExecuteMessage;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public Long getTestPlanProjectId() {
        return testPlanProjectId;
    }

    public void setTestPlanProjectId(Long testPlanProjectId) {
        this.testPlanProjectId = testPlanProjectId;
    }

    public Long getTestId() {
        return testId;
    }

    public void setTestId(Long testId) {
        this.testId = testId;
    }
}
