// Stand-in for the Jira host API (com.atlassian.jira.bc).
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.WarningCollection;

public class ServiceResultImpl implements ServiceResult
{
    private final ErrorCollection errorCollection;
    private final WarningCollection warningCollection;

    public ServiceResultImpl(ErrorCollection errorCollection)
    {
        this(errorCollection, null);
    }

    public ServiceResultImpl(ErrorCollection errorCollection, WarningCollection warningCollection)
    {
        this.errorCollection = errorCollection;
        this.warningCollection = warningCollection;
    }

    @Override
    public boolean isValid()
    {
        return errorCollection == null || !errorCollection.hasAnyErrors();
    }

    @Override
    public ErrorCollection getErrorCollection()
    {
        return errorCollection;
    }

    public WarningCollection getWarningCollection()
    {
        return warningCollection;
    }
}
