// Stand-in for the Jira host API (com.atlassian.jira.event.project).
package com.atlassian.jira.event.project;

import com.atlassian.jira.project.version.Version;

public class VersionUpdatedEvent extends AbstractVersionEvent
{
    public VersionUpdatedEvent(Version version)
    {
        super(version);
    }
}
