// Stand-in for the Jira host API (com.atlassian.jira.workflow).
package com.atlassian.jira.workflow;

import java.util.Map;

/**
 * Maps issue types to workflows.
 */
public interface WorkflowScheme
{
    Map<String, String> getMappings();
}
