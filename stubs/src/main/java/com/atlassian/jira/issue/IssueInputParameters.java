// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

/**
 * Input for creating or updating an issue.
 */
public interface IssueInputParameters {

    String getAssigneeId();

    String getReporterId();

    String getDescription();

    String[] getCustomFieldValue(Long customFieldId);

    IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values);

    IssueInputParameters addCustomFieldValue(Long customFieldId, String... values);

    void addProperty(String propertyKey, String propertyValue);

    IssueInputParameters setDescription(String description);

    IssueInputParameters setSummary(String summary);

    IssueInputParameters setFixVersionIds(Long... fixVersionIds);

    IssueInputParameters setIssueTypeId(String issueTypeId);

    IssueInputParameters setIssueTypeId(Long issueTypeId);

    IssueInputParameters setProjectId(Long projectId);

    IssueInputParameters setReporterId(String reporterId);

    IssueInputParameters setAssigneeId(String assigneeId);

    IssueInputParameters setPriorityId(String priorityId);

    IssueInputParameters setResolutionId(String resolutionId);

    IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck);
}
