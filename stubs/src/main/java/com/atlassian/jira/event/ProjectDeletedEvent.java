// Stand-in for the Jira host API (com.atlassian.jira.event).
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;

public class ProjectDeletedEvent
{
    private final Project project;

    public ProjectDeletedEvent(Project project)
    {
        this.project = project;
    }

    public Project getProject()
    {
        return project;
    }

    public String getKey()
    {
        return project.getKey();
    }
}
