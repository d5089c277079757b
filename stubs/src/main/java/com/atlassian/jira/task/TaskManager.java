// Stand-in for the Jira host API (com.atlassian.jira.task).
package com.atlassian.jira.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Holds the long-running tasks.
 */
public interface TaskManager
{
    <V extends Serializable> TaskDescriptor<V> getTask(Long taskId);

    <V extends Serializable> TaskDescriptor<V> submitTask(Callable<V> callable, String taskDescription, TaskContext taskContext);
}
