// Stand-in for the Jira host API (com.atlassian.jira.task).
package com.atlassian.jira.task;

/**
 * A task callable that reports its progress; the task manager hands it the sink before it runs.
 */
public interface ProvidesTaskProgress
{
    void setTaskProgressSink(TaskProgressSink taskProgressSink);
}
