// Stand-in for the Jira host API (com.atlassian.jira.task.context).
package com.atlassian.jira.task.context;

/**
 * The progress context of a long-running task.
 */
public interface Context
{
    Task start(Object input);

    /**
     * One unit of work of the task.
     */
    interface Task
    {
        void complete();
    }
}
