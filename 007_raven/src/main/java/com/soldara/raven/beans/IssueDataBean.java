/*
 * Collects the values for an issue and turns them into a field map keyed by names such as project,
 * issuetype and fixVersions. Values are set once through the builder. toMap adds only the values
 * that are present, wrapping project, issue type, versions, assignee and reporter in small nested
 * maps keyed by key, id or name. Custom fields are merged on top last.
 */
package com.soldara.raven.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class IssueDataBean {

    private static final String PROJECT = "project";
    private static final String SUMMARY = "summary";
    private static final String ISSUETYPE = "issuetype";
    private static final String FIX_VERSIONS = "fixVersions";
    private static final String DESCRIPTION = "description";
    private static final String ASSIGNEE = "assignee";
    private static final String REPORTER = "reporter";
    private static final String LABELS = "labels";
    private static final String ID = "id";
    private static final String KEY = "key";
    private static final String NAME = "name";
    /**
     * toMap puts the raw status string under this key, without wrapping it in a nested map.
     */
    public static final String WORKFLOW_STATUS = "workflowStatus";

    private String project;
    private String issueType;
    private String summary;
    private String description;
    private String workflowStatus;
    private List<String> versions;
    private String assignee;
    private String reporter;
    private List<String> labels;
    private Map<String, Object> customFields;

    public String getProject() {
        return project;
    }

    public String getIssueType() {
        return issueType;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public List<String> getVersions() {
        return versions;
    }

    public String getAssignee() {
        return assignee;
    }

    public String getReporter() {
        return reporter;
    }

    public List<String> getLabels() {
        return labels;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    /**
     * Builds a new HashMap on each call. Strings are skipped when null, empty or whitespace only,
     * and lists when null or empty. For example, project "ABC", summary "Login" and versions
     * ["1.0","2.0"] give {project={key=ABC}, summary=Login, fixVersions=[{name=1.0},{name=2.0}]}.
     */
    public Map<String,Object> toMap() {
        Map<String,Object> issueDataMap = new HashMap<>();
        if (StringUtils.isNotBlank(this.project)) {
            issueDataMap.put(PROJECT, getProjectObj());
        }
        if (StringUtils.isNotBlank(this.issueType)) {
            issueDataMap.put(ISSUETYPE, getIssueTypeObj());
        }
        if (StringUtils.isNotBlank(this.summary)) {
            issueDataMap.put(SUMMARY, this.summary);
        }
        if (StringUtils.isNotBlank(this.description)) {
            issueDataMap.put(DESCRIPTION, this.description);
        }
        if (StringUtils.isNotBlank(this.workflowStatus)) {
            issueDataMap.put(WORKFLOW_STATUS,this.workflowStatus);
        }
        if (CollectionUtils.isNotEmpty(this.versions)) {
            issueDataMap.put(FIX_VERSIONS, getVersionsObj());
        }
        // Assignee and reporter are skipped only when null, so an empty string still produces the
        // entry {name=} in the map.
        if (this.assignee != null) {
            issueDataMap.put(ASSIGNEE, getAssigneeObj());
        }
        if (this.reporter != null) {
            issueDataMap.put(REPORTER, getReporterObj());
        }
        if (CollectionUtils.isNotEmpty(this.labels)) {
            issueDataMap.put(LABELS,this.labels);
        }
        // Added last with putAll, so a custom field whose key equals a standard key such as
        // summary replaces the value set above.
        if (this.customFields != null) {
            issueDataMap.putAll(this.customFields);
        }
        return issueDataMap;
    }

    @NotNull
    private Map<String, Object> getProjectObj() {
        // singletonMap gives an immutable one-entry map, so the nested values in the result cannot
        // be changed in place.
        return Collections.singletonMap(KEY, this.project);
    }

    @NotNull
    private Map<String, Object> getIssueTypeObj() {
        // The issue type goes in by id, while the project goes in by key.
        return Collections.singletonMap(ID, this.issueType);
    }

    @NotNull
    private List<Map<String, Object>> getVersionsObj() {
        // Each version name becomes its own {name=...} map, in the same order as the list.
        return this.versions.stream()
                .map(this::getVersionObj)
                .collect(Collectors.toList());
    }

    @NotNull
    private Map<String, Object> getVersionObj(String version) {
        return Collections.singletonMap(NAME, version);
    }

    private Map<String, Object> getAssigneeObj() {
        return Collections.singletonMap(NAME, this.assignee);
    }

    private Map<String, Object> getReporterObj() {
        return Collections.singletonMap(NAME, this.reporter);
    }

    /**
     * The bean has private fields and no setters, so the builder is the only way to fill those
     * fields from outside.
     */
    public static IssueDataBeanBuilder builder() {
        return new IssueDataBeanBuilder();
    }

    public static final class IssueDataBeanBuilder {

        private String project;
        private String issueType;
        private String summary;
        private String description;
        private String workflowStatus;
        private List<String> versions;
        private String assignee;
        private String reporter;
        private List<String> labels;
        private Map<String, Object> customFields;

        /**
         * Private, so builders come only from IssueDataBean.builder().
         */
        private IssueDataBeanBuilder() {
        }

        public IssueDataBeanBuilder withProject(String project) {
            this.project = project;
            return this;
        }

        public IssueDataBeanBuilder withIssueType(String issueType) {
            this.issueType = issueType;
            return this;
        }

        public IssueDataBeanBuilder withSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public IssueDataBeanBuilder withDescription(String description) {
            this.description = description;
            return this;
        }

        public IssueDataBeanBuilder withWorkflowStatus(String workflowStatus) {
            this.workflowStatus = workflowStatus;
            return this;
        }

        public IssueDataBeanBuilder withVersions(List<String> versions) {
            this.versions = versions;
            return this;
        }

        public IssueDataBeanBuilder withAssignee(String assignee) {
            this.assignee = assignee;
            return this;
        }

        public IssueDataBeanBuilder withReporter(String reporter) {
            this.reporter = reporter;
            return this;
        }

        public IssueDataBeanBuilder withLabels(List<String> labels) {
            this.labels = labels;
            return this;
        }

        public IssueDataBeanBuilder withCustomFields(Map<String, Object> customFields) {
            this.customFields = customFields;
            return this;
        }

        /**
         * Copies the current values into a new bean, sharing lists and maps by reference. Each
         * call yields a separate bean, so one builder can produce several beans.
         */
        public IssueDataBean build() {
            IssueDataBean issueDataBean = new IssueDataBean();
            issueDataBean.customFields = this.customFields;
            issueDataBean.summary = this.summary;
            issueDataBean.versions = this.versions;
            issueDataBean.project = this.project;
            issueDataBean.issueType = this.issueType;
            issueDataBean.assignee = this.assignee;
            issueDataBean.reporter = this.reporter;
            issueDataBean.labels = this.labels;
            issueDataBean.description = this.description;
            issueDataBean.workflowStatus = this.workflowStatus;
            return issueDataBean;
        }
    }
}
