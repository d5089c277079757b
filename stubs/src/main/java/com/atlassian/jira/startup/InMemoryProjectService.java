// Stand-in for the Jira host: the projects a user can see.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the projects in which the user has the browse permission.
 */
public class InMemoryProjectService implements ProjectService {

    private final PermissionManager permissionManager;

    public InMemoryProjectService(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user) {
        List<Project> projects = new ArrayList<>(permissionManager.getProjects(ProjectPermissions.BROWSE_PROJECTS, user));
        return new InMemoryServiceOutcome<>(projects);
    }
}
