// Stand-in for the Jira host API (com.atlassian.jira.event.project): published when an archived project is restored.
package com.atlassian.jira.event.project;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public class ProjectRestoredEvent
{
    private final Project project;
    private final ApplicationUser user;

    public ProjectRestoredEvent(Project project, ApplicationUser user)
    {
        this.project = project;
        this.user = user;
    }

    public Project getProject()
    {
        return project;
    }

    public ApplicationUser getUser()
    {
        return user;
    }
}
