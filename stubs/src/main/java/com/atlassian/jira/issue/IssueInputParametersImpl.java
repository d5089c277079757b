// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain holder of issue input.
 */
public class IssueInputParametersImpl implements IssueInputParameters {

    private final Map<String, String[]> customFieldValues = new HashMap<>();
    private final Map<String, String> properties = new HashMap<>();
    private String assigneeId;
    private String reporterId;
    private String description;
    private String summary;
    private Long[] fixVersionIds;
    private String issueTypeId;
    private Long projectId;
    private String resolutionId;
    private String priorityId;
    private boolean skipScreenCheck;

    public IssueInputParametersImpl() {
    }

    public String getAssigneeId() {
        return assigneeId;
    }

    public String getReporterId() {
        return reporterId;
    }

    public String getDescription() {
        return description;
    }

    public String[] getCustomFieldValue(Long customFieldId) {
        return customFieldValues.get("customfield_" + customFieldId);
    }

    public IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values) {
        customFieldValues.put(fullCustomFieldKey, values);
        return this;
    }

    public IssueInputParameters addCustomFieldValue(Long customFieldId, String... values) {
        return addCustomFieldValue("customfield_" + customFieldId, values);
    }

    public void addProperty(String propertyKey, String propertyValue) {
        properties.put(propertyKey, propertyValue);
    }

    public IssueInputParameters setDescription(String description) {
        this.description = description;
        return this;
    }

    public IssueInputParameters setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public IssueInputParameters setFixVersionIds(Long... fixVersionIds) {
        this.fixVersionIds = fixVersionIds;
        return this;
    }

    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
        return this;
    }

    public IssueInputParameters setIssueTypeId(Long issueTypeId) {
        return setIssueTypeId(issueTypeId == null ? null : String.valueOf(issueTypeId));
    }

    public IssueInputParameters setProjectId(Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public IssueInputParameters setReporterId(String reporterId) {
        this.reporterId = reporterId;
        return this;
    }

    public IssueInputParameters setAssigneeId(String assigneeId) {
        this.assigneeId = assigneeId;
        return this;
    }

    public IssueInputParameters setPriorityId(String priorityId) {
        this.priorityId = priorityId;
        return this;
    }

    public IssueInputParameters setResolutionId(String resolutionId) {
        this.resolutionId = resolutionId;
        return this;
    }

    public IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck) {
        this.skipScreenCheck = skipScreenCheck;
        return this;
    }
}
