// Stand-in for the Jira host API (com.atlassian.jira.task.context).
package com.atlassian.jira.task.context;

/**
 * Builds progress contexts.
 */
public final class Contexts
{
    private Contexts()
    {
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        public Context build()
        {
            return input -> () -> { };
        }
    }
}
