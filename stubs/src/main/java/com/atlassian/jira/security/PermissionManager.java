// Stand-in for the Jira host API (com.atlassian.jira.security).
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermission;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

/**
 * Checks project and issue permissions.
 */
public interface PermissionManager {
    Collection<ProjectPermission> getAllProjectPermissions();

    boolean hasPermission(int permissionsId, Project project, ApplicationUser user);

    boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user);

    boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);

    boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user);

    Collection<Project> getProjects(int permissionId, ApplicationUser user);

    Collection<Project> getProjects(ProjectPermissionKey permissionKey, ApplicationUser user);
}
