// Stand-in for the Jira host API (com.atlassian.jira.issue.context).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

/**
 * A node of the context tree: global or one project.
 */
public interface JiraContextNode extends IssueContext {

    Project getProjectObject();
}
