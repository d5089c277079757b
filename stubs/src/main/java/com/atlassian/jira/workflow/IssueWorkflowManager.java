// Stand-in for the Jira host API (com.atlassian.jira.workflow).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collection;

/**
 * Gives the workflow actions a user can take on an issue.
 */
public interface IssueWorkflowManager
{
    Collection<ActionDescriptor> getAvailableActions(Issue issue, ApplicationUser user);
}
