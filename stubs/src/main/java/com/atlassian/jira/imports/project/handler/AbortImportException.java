// Stand-in for the Jira host API (com.atlassian.jira.imports.project.handler).
package com.atlassian.jira.imports.project.handler;

public class AbortImportException extends Exception
{
    public AbortImportException()
    {
    }

    public AbortImportException(String message)
    {
        super(message);
    }
}
