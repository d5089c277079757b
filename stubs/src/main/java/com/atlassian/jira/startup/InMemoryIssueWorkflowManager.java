// Stand-in for the Jira host: the transitions a user can take on an issue.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The transitions out of the step of the issue's status in the issue's workflow. The workflows of the stand-in
 * host set no conditions of their own, so a user who may browse the issue's project may take them all; any other
 * user has none.
 */
public class InMemoryIssueWorkflowManager implements IssueWorkflowManager {

    private final WorkflowManager workflowManager;
    private final PermissionManager permissionManager;

    public InMemoryIssueWorkflowManager(WorkflowManager workflowManager, PermissionManager permissionManager) {
        this.workflowManager = workflowManager;
        this.permissionManager = permissionManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ActionDescriptor> getAvailableActions(Issue issue, ApplicationUser user) {
        List<ActionDescriptor> actions = new ArrayList<>();
        if (issue == null || !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            return actions;
        }
        JiraWorkflow workflow = workflowManager.getWorkflow(issue);
        StepDescriptor step = workflow == null ? null : workflow.getLinkedStep(issue.getStatus());
        if (step != null) {
            actions.addAll(step.getActions());
        }
        return actions;
    }
}
