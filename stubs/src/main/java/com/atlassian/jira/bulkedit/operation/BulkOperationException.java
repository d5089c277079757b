// Stand-in for the Jira host API (com.atlassian.jira.bulkedit.operation).
package com.atlassian.jira.bulkedit.operation;

public class BulkOperationException extends Exception
{
    public BulkOperationException(String message)
    {
        super(message);
    }

    public BulkOperationException(Throwable cause)
    {
        super(cause);
    }

    public BulkOperationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
