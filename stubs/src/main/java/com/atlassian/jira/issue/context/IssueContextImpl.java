// Stand-in for the Jira host API (com.atlassian.jira.issue.context).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/**
 * Plain issue context.
 */
public class IssueContextImpl implements IssueContext {

    private final Project project;
    private final Long projectId;
    private final IssueType issueType;
    private final String issueTypeId;

    public IssueContextImpl(Project project, IssueType issueType) {
        this.project = project;
        this.projectId = project == null ? null : project.getId();
        this.issueType = issueType;
        this.issueTypeId = issueType == null ? null : issueType.getId();
    }

    public IssueContextImpl(Long projectId, String issueTypeId) {
        this.project = null;
        this.projectId = projectId;
        this.issueType = null;
        this.issueTypeId = issueTypeId;
    }

    public Project getProjectObject() {
        return project;
    }

    public Long getProjectId() {
        return projectId;
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }
}
