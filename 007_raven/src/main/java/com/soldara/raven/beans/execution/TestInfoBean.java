/*
 * Describes a test as a JAXB testInfo element: summary, definition, project key, requirement keys
 * and labels, plus optional key, version, steps, scenario data, type and workflow status. Every
 * field, including those declared below the methods, is mapped by field access, so its place in
 * the class body does not matter. Several of the later fields have getters only and get values
 * solely when XML is unmarshalled.
 */
package com.soldara.raven.beans.execution;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "testInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestInfoBean {

    @XmlElement
    private String summary;

    @XmlElement
    private String genericTestDefinition;

    @XmlElement
    private String projectKey;

    @XmlElement
    private Set<String> requirementKeys;

    @XmlElement
    private Set<String> labels;

    /**
     * Starts both sets empty so keys and labels can be added without a null check; HashSet drops
     * duplicate keys and keeps no order.
     */
    public TestInfoBean() {
        this.requirementKeys = new HashSet<>();
        this.labels = new HashSet<>();
    }

    /**
     * Stores the given sets themselves, not copies, and accepts null for either.
     */
    public TestInfoBean(String summary, String genericTestDefinition, String projectKey, Set<String> requirementKeys, Set<String> labels) {
        this.summary = summary;
        this.genericTestDefinition = genericTestDefinition;
        this.projectKey = projectKey;
        this.requirementKeys = requirementKeys;
        this.labels = labels;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getGenericTestDefinition() {
        return genericTestDefinition;
    }

    public void setGenericTestDefinition(String genericTestDefinition) {
        this.genericTestDefinition = genericTestDefinition;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Set<String> getRequirementKeys() {
        return requirementKeys;
    }

    public void setRequirementKeys(Set<String> requirementKeys) {
        this.requirementKeys = requirementKeys;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public void setLabels(Set<String> labels) {
        this.labels = labels;
    }

    /**
     * Lists only the first five fields; testKey, status, steps and the other later fields are left
     * out.
     */
    @Override
    public String toString() {
        return "TestInfoBean{" +
                "summary='" + summary + '\'' +
                ", genericTestDefinition='" + genericTestDefinition + '\'' +
                ", projectKey='" + projectKey + '\'' +
                ", requirementKeys=" + requirementKeys +
                ", labels=" + labels +
                '}';
    }

    @XmlElement(required = false)
    private String testKey;

    /**
     * A boxed Integer, so an absent element stays null rather than 0.
     */
    @XmlElement(required = false)
    private Integer testVersionId;

    @XmlElement(required = false)
    private String definition;

    @XmlElement(required = false)
    private String description;

    @XmlElement(required = false)
    private String status;

    /**
     * Only a getter exists, so outside unmarshalling this stays null; it is never defaulted to an
     * empty list.
     */
    @XmlElement(required = false)
    private java.util.List<StepBean> steps;

    @XmlElement(required = false)
    private String scenario;

    @XmlElement(required = false)
    private String scenarioType;

    public String getTestKey() {
        return testKey;
    }

    public void setTestKey(String testKey) {
        this.testKey = testKey;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public java.util.List<StepBean> getSteps() {
        return steps;
    }

    public String getScenario() {
        return scenario;
    }

    public String getScenarioType() {
        return scenarioType;
    }

    /**
     * Read through getTestType rather than a getter named after the field; the XML element name is
     * still type.
     */
    @XmlElement(required = false)
    private String type;

    @XmlElement(required = false)
    private String workflowStatus;

    public String getTestType() {
        return type;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }
}
