// Stand-in for the Jira host API (com.atlassian.jira.issue.context).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/**
 * The context of every project and issue type.
 */
public final class GlobalIssueContext implements JiraContextNode {

    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    private GlobalIssueContext() {
    }

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }

    public Project getProjectObject() {
        return null;
    }

    public Long getProjectId() {
        return null;
    }

    public IssueType getIssueType() {
        return null;
    }

    public String getIssueTypeId() {
        return null;
    }
}
