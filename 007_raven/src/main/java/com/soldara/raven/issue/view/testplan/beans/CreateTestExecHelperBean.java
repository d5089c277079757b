package com.soldara.raven.issue.view.testplan.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.RavenProjectBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The values suggested for a new Test Execution created from a Test Plan or a requirement: project,
 * assignee, tests, fix versions, sprint and custom field values. Fields left null are not sent.
 */
@XmlRootElement(name = "createTestExec")
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class CreateTestExecHelperBean {

    /**
     * Field access means JAXB reads these fields directly, and the element names are the field
     * names. Renaming a field changes the produced element.
     */
    @XmlElement
    private String projectKey;
    @XmlElement
    private Long projectId;
    @XmlElement
    private String summary;
    @XmlElement
    private String description;
    @XmlElement
    private String renderedDescription;
    @XmlElement
    private String assignee;
    @XmlElement
    private List<String> tests;
    @XmlElement
    private List<FixVersion> fixVersions;
    @XmlElement
    private String environmentFieldId;
    @XmlElement
    private List<CustomFieldValue> customFieldValues;
    @XmlElement
    private Sprint sprint;
    @XmlElement
    private List<RavenProjectBean> projects;

    /**
     * The suggestion for a Test Execution of the tests covering a requirement.
     */
    public CreateTestExecHelperBean(String projectKey, Long projectId, String summary, String description,
            String renderedDescription, String assignee, Collection<String> tests, List<FixVersion> fixVersions) {
        // This suggestion leaves environment field id, custom field values, sprint and projects
        // null, so they are not sent.
        this.projectKey = projectKey;
        this.projectId = projectId;
        this.summary = summary;
        this.description = description;
        this.renderedDescription = renderedDescription;
        this.assignee = assignee;
        // The tests are copied into a new list, so later changes to the caller's collection do not
        // reach the bean. A null collection throws a NullPointerException.
        this.tests = new ArrayList<>(tests);
        // The fix version list is kept as given and stays shared with the caller.
        this.fixVersions = fixVersions;
    }

    /**
     * The suggestion for a Test Execution of the tests of a Test Plan.
     */
    public CreateTestExecHelperBean(String projectKey, Long projectId, String assignee, Collection<String> tests,
            List<FixVersion> fixVersions, String environmentFieldId, List<CustomFieldValue> customFieldValues,
            Sprint sprint, List<RavenProjectBean> projects) {
        // This suggestion leaves summary, description and rendered description null, so they are
        // not sent.
        this.projectKey = projectKey;
        this.projectId = projectId;
        this.assignee = assignee;
        this.tests = new ArrayList<>(tests);
        this.fixVersions = fixVersions;
        this.environmentFieldId = environmentFieldId;
        this.customFieldValues = customFieldValues;
        this.sprint = sprint;
        this.projects = projects;
    }

    /**
     * A fix version by name and id.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @DoNotObfuscate
    public static class FixVersion {
        @XmlElement
        private String name;
        @XmlElement
        private Long id;

        public FixVersion(String name, Long id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * The sprint suggested; its value is the sprint id.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @DoNotObfuscate
    public static class Sprint {
        @XmlElement
        private String name;
        @XmlElement
        private Long value;

        public Sprint(String name, Long value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Unlike the other nested values, a sprint can be changed after construction.
         */
        public void setName(String name) {
            this.name = name;
        }

        public void setValue(Long value) {
            this.value = value;
        }
    }

    /**
     * The value of a custom field by the field's id.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @DoNotObfuscate
    public static class CustomFieldValue {
        @XmlElement
        private String id;
        @XmlElement
        private String value;

        public CustomFieldValue(String id, String value) {
            this.id = id;
            this.value = value;
        }
    }
}
