package com.soldara.raven.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.soldara.raven.util.UserUtil;

/**
 * The project the current user is working in.
 */
public final class ProjectLookup
{
    private ProjectLookup()
    {
    }

    /**
     * The project the logged-in user last browsed, null when there is none.
     */
    public static Project findCurrentProject()
    {
        // When the component is not available, the result is null rather than an exception.
        UserProjectHistoryManager historyManager = ComponentAccessor.getComponent(UserProjectHistoryManager.class);
        // Only a project the user may browse is returned.
        return historyManager == null ? null : historyManager.getCurrentProject(Permissions.BROWSE, UserUtil.getLoggedInUser());
    }
}
