// Stand-in for the Jira host API (com.atlassian.jira.plugin.link.applinks).
package com.atlassian.jira.plugin.link.applinks;

/**
 * The answer of a remote application.
 */
public class RemoteResponse<T>
{
    private final T entity;
    private final int statusCode;

    public RemoteResponse(T entity, int statusCode)
    {
        this.entity = entity;
        this.statusCode = statusCode;
    }

    public T getEntity()
    {
        return entity;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
