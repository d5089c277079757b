// Stand-in for the Jira host API (com.atlassian.jira.workflow).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

/**
 * Reads the workflows.
 */
public interface WorkflowManager
{
    JiraWorkflow getWorkflow(Issue issue);

    JiraWorkflow getWorkflow(String name);

    JiraWorkflow getWorkflow(Long projectId, String issueTypeId);

    String getNextStatusIdForAction(Issue issue, int actionId);
}
