// Stand-in for the Jira host API (com.atlassian.jira.event.project).
package com.atlassian.jira.event.project;

import com.atlassian.jira.project.version.Version;

public class VersionDeleteEvent extends AbstractVersionEvent
{
    public VersionDeleteEvent(Version version)
    {
        super(version);
    }
}
