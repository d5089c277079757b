// Stand-in for the Jira host API (com.atlassian.jira.task).
package com.atlassian.jira.task;

import java.io.Serializable;

/**
 * A long-running task known to the task manager.
 */
public interface TaskDescriptor<V extends Serializable>
{
    Long getTaskId();

    String getProgressURL();

    boolean isFinished();
}
