// Stand-in for the Jira host API (com.atlassian.jira.event.project).
package com.atlassian.jira.event.project;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.project.version.Version;

public abstract class AbstractVersionEvent extends AbstractEvent
{
    private final Version version;

    public AbstractVersionEvent(Version version)
    {
        this.version = version;
    }

    public Version getVersion()
    {
        return version;
    }

    public long getVersionId()
    {
        return version.getId();
    }
}
