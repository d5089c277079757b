// Stand-in for the Jira host API (com.atlassian.jira.service).
package com.atlassian.jira.service;

public class ServiceException extends Exception
{
    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
