// Stand-in for the Jira host API (com.atlassian.jira.workflow).
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.List;

/**
 * A workflow of the host.
 */
public interface JiraWorkflow
{
    List<Status> getLinkedStatusObjects();

    StepDescriptor getLinkedStep(Status status);
}
