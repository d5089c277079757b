package com.soldara.raven.workflow;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;

/**
 * Moves Test issues through their Jira workflow.
 */
@RavenComponent
public interface TestIssueWorkflowTransitionManager
{
    /**
     * Moves the Test to the workflow status, given by name (any case) or id, through the first
     * transition available to the logged-in user that leads there. Nothing is done when the status is
     * blank or the Test is already in it; the errors tell why the Test could not be moved.
     */
    ServiceResultBean<Issue> transitionTo(String workflowStatus, Issue testIssue);
}
