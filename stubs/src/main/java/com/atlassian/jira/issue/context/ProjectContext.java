// Stand-in for the Jira host API (com.atlassian.jira.issue.context).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

/**
 * The context of one project, for every issue type.
 */
public class ProjectContext implements JiraContextNode {

    private final Long projectId;
    private final ProjectManager projectManager;

    public ProjectContext(Long projectId, ProjectManager projectManager) {
        this.projectId = projectId;
        this.projectManager = projectManager;
    }

    public Project getProjectObject() {
        return projectId == null ? null : projectManager.getProjectObj(projectId);
    }

    public Long getProjectId() {
        return projectId;
    }

    public IssueType getIssueType() {
        return null;
    }

    public String getIssueTypeId() {
        return null;
    }
}
