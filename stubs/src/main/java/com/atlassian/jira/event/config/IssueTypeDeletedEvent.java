// Stand-in for the Jira host API (com.atlassian.jira.event.config).
package com.atlassian.jira.event.config;

public class IssueTypeDeletedEvent
{
    private final String id;

    public IssueTypeDeletedEvent(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
