/*
 * Carries one test of the repository tree as an XML element with key, summary, priority, assignee,
 * workflow status, labels, components, type, rank and archive flag. One constructor fills the
 * listing fields, including testType and rank. The other fills the parent folder id and builds the
 * parent path from its name parts instead. Two beans are equal when their keys are equal, and
 * compareTo orders them by key text.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrepository.beans;

import com.sun.istack.NotNull;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class LeafRestBean {
    /**
     * Null when the bean is built with the parent-folder constructor, which takes no rank.
     */
    @XmlElement
    private Long rank;

    @XmlElement
    private long id;

    @XmlElement
    private String key;

    @XmlElement
    private String summary;

    @XmlElement
    private String priority;

    @XmlElement
    private String assignee;

    @XmlElement
    private String workflowStatus;

    @XmlElement
    private Set<String> labels;

    @XmlElement
    private Set<String> components;

    /**
     * Set only by the constructor that takes path parts, or through its setter.
     */
    @XmlElement
    private Long parentFolderId;

    @XmlElement
    private String parentTestRepositoryPath;

    @XmlElement
    protected String testType;

    @XmlElement
    private boolean archived;

    public LeafRestBean() {
    }

    /**
     * Leaves parentFolderId and parentTestRepositoryPath null. The label and component sets are
     * stored as passed, so later changes the caller makes to them show here.
     */
    public LeafRestBean(long id, String key, String summary, String assignee, String priority,
                        String workflowStatus, Set<String> labels, Set<String> components, String testType, Long rank, boolean archived) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.priority = priority;
        this.assignee = assignee;
        this.workflowStatus = workflowStatus;
        this.labels = labels;
        this.components = components;
        this.rank = rank;
        this.testType = testType;
        this.archived = archived;

    }

    /**
     * Leaves testType and rank null. pathParts must not be null, because String.join throws a
     * NullPointerException on a null list.
     */
    public LeafRestBean(long id, String key, String summary, String assignee, String priority,
                        String workflowStatus, Set<String> labels, Set<String> components, Long parentFolderId, List<String> pathParts, boolean archived) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.priority = priority;
        this.assignee = assignee;
        this.workflowStatus = workflowStatus;
        this.labels = labels;
        this.components = components;
        this.parentFolderId = parentFolderId;
        this.parentTestRepositoryPath=composeTestRepositoryPath(pathParts);
        this.archived = archived;
    }

    /**
     * Example: ["A", "B"] gives "/A/B", and an empty list gives "/".
     */
    private String composeTestRepositoryPath(List<String> pathParts) {
        return "/"+String.join("/",pathParts);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatusName(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public Set<String> getComponents() {
        return components;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Long getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(Long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getParentTestRepositoryPath() {
        return parentTestRepositoryPath;
    }

    public void setParentTestRepositoryPath(String parentTestRepositoryPath) {
        this.parentTestRepositoryPath = parentTestRepositoryPath;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public Long getRank() {
        return rank;
    }

    public void setRank(Long rank) {
        this.rank = rank;
    }

    /**
     * Uses plain String comparison, so "AB-10" sorts before "AB-9" because '1' comes before '9'. A
     * null key on either side, or a null argument, returns 0, which makes such beans tie with
     * every other bean.
     */
    public int compareTo(@NotNull LeafRestBean bean) {
        if (this.getKey() == null || bean == null || bean.getKey() == null) {
            return 0;
        }
        return this.getKey().compareTo(bean.getKey());
    }

    /**
     * Compares keys only, so beans with the same key but different ids are equal, and two beans
     * with null keys are equal too; hashCode hashes the same key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LeafRestBean bean = (LeafRestBean) o;
        return Objects.equals(key, bean.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
