// Stand-in for the Jira host: the project history of users in the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;

/**
 * The stand-in host keeps no history of the pages a user viewed: a user's current project is the first project
 * in which the user has the permission, or none.
 */
public class InMemoryUserProjectHistoryManager implements UserProjectHistoryManager {

    private final PermissionManager permissionManager;

    public InMemoryUserProjectHistoryManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public Project getCurrentProject(int permission, ApplicationUser user) {
        return permissionManager.getProjects(permission, user).stream().findFirst().orElse(null);
    }
}
