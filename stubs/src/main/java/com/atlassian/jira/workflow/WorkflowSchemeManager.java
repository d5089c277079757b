// Stand-in for the Jira host API (com.atlassian.jira.workflow).
package com.atlassian.jira.workflow;

import com.atlassian.jira.project.Project;

/**
 * Reads the workflow schemes.
 */
public interface WorkflowSchemeManager
{
    WorkflowScheme getDefaultWorkflowScheme();

    WorkflowScheme getWorkflowSchemeObj(Project project);
}
