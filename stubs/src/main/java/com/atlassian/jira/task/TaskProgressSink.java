// Stand-in for the Jira host API (com.atlassian.jira.task).
package com.atlassian.jira.task;

/**
 * Receives the progress of a long-running task.
 */
public interface TaskProgressSink
{
    void makeProgress(long taskProgress, String currentSubTask, String message);
}
