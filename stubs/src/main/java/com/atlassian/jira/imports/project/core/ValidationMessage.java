// Stand-in for the Jira host API (com.atlassian.jira.imports.project.core).
package com.atlassian.jira.imports.project.core;

import com.atlassian.jira.util.MessageSet;

public class ValidationMessage
{
    private final String displayName;
    private final MessageSet messageSet;

    public ValidationMessage(String displayName, MessageSet messageSet)
    {
        this.displayName = displayName;
        this.messageSet = messageSet;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public MessageSet getMessageSet()
    {
        return messageSet;
    }
}
