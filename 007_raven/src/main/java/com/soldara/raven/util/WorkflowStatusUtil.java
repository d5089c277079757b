package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The workflow statuses issues can take.
 */
public final class WorkflowStatusUtil
{
    private WorkflowStatusUtil()
    {
    }

    /**
     * The statuses of the workflows the project uses for those issue types, each once.
     */
    public static Set<Status> getWorkflowStatusesForProjectAndIssueTypes(Project project, Collection<IssueType> issueTypes)
    {
        WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
        // Keeps the order of first appearance and lists a status once, even when several issue
        // types share a workflow.
        Set<Status> statuses = new LinkedHashSet<>();
        for (IssueType issueType : issueTypes) {
            // Null issue types are skipped, and types without a workflow add nothing.
            if (issueType == null) {
                continue;
            }
            JiraWorkflow workflow = workflowManager.getWorkflow(project.getId(), issueType.getId());
            if (workflow != null) {
                workflow.getLinkedStatusObjects().stream().filter(Objects::nonNull).forEach(statuses::add);
            }
        }
        return statuses;
    }
}
