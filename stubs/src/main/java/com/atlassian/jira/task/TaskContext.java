// Stand-in for the Jira host API (com.atlassian.jira.task).
package com.atlassian.jira.task;

import java.io.Serializable;

/**
 * Describes where a long-running task belongs; it gives the page that shows the task's progress.
 */
public interface TaskContext extends Serializable
{
    String buildProgressURL(Long taskId);
}
