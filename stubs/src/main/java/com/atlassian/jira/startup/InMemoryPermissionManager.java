// Stand-in for the Jira host: in-memory project permissions.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermission;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds the project permissions granted through it to users, per project. A user has a permission in a project
 * only when it was granted there; an anonymous user has none. The host's numeric permission ids name the same
 * permissions as their keys.
 */
public class InMemoryPermissionManager implements PermissionManager {

    private static final Map<Integer, ProjectPermissionKey> KEYS_BY_ID = new HashMap<>();

    static {
        KEYS_BY_ID.put(10, ProjectPermissions.BROWSE_PROJECTS);
        KEYS_BY_ID.put(11, ProjectPermissions.CREATE_ISSUES);
        KEYS_BY_ID.put(12, ProjectPermissions.EDIT_ISSUES);
        KEYS_BY_ID.put(13, ProjectPermissions.ASSIGN_ISSUES);
        KEYS_BY_ID.put(14, ProjectPermissions.RESOLVE_ISSUES);
        KEYS_BY_ID.put(16, ProjectPermissions.DELETE_ISSUES);
        KEYS_BY_ID.put(23, ProjectPermissions.ADMINISTER_PROJECTS);
        KEYS_BY_ID.put(30, ProjectPermissions.MODIFY_REPORTER);
    }

    private final ProjectManager projectManager;
    private final Map<ProjectPermissionKey, Map<Long, Set<String>>> grants = new HashMap<>();

    public InMemoryPermissionManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public synchronized void grant(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        grants.computeIfAbsent(permissionKey, k -> new HashMap<>()).computeIfAbsent(project.getId(), k -> new HashSet<>())
                .add(user.getKey());
    }

    @Override
    public Collection<ProjectPermission> getAllProjectPermissions() {
        // Lists only the eight keys mapped above plus any key granted here, whereas Jira lists
        // every registered project permission.
        return Stream.concat(KEYS_BY_ID.values().stream(), grantedKeys().stream()).distinct()
                .map(key -> (ProjectPermission) new ProjectPermission() {
                    @Override
                    public String getKey() {
                        return key.permissionKey();
                    }

                    @Override
                    public ProjectPermissionKey getProjectPermissionKey() {
                        return key;
                    }
                }).collect(Collectors.toList());
    }

    @Override
    public boolean hasPermission(int permissionsId, Project project, ApplicationUser user) {
        return hasPermission(KEYS_BY_ID.get(permissionsId), project, user);
    }

    @Override
    public boolean hasPermission(int permissionsId, Issue issue, ApplicationUser user) {
        return hasPermission(KEYS_BY_ID.get(permissionsId), issue, user);
    }

    @Override
    public synchronized boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        if (permissionKey == null || project == null || user == null) {
            return false;
        }
        Set<String> users = grants.getOrDefault(permissionKey, Map.of()).get(project.getId());
        return users != null && users.contains(user.getKey());
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permissionKey, projectManager.getProjectObj(issue.getProjectId()), user);
    }

    @Override
    public Collection<Project> getProjects(int permissionId, ApplicationUser user) {
        return getProjects(KEYS_BY_ID.get(permissionId), user);
    }

    @Override
    public Collection<Project> getProjects(ProjectPermissionKey permissionKey, ApplicationUser user) {
        return projectManager.getProjectObjects().stream().filter(p -> hasPermission(permissionKey, p, user))
                .collect(Collectors.toList());
    }

    /** The users granted each permission in the project, by permission key. */
    public synchronized Map<ProjectPermissionKey, Set<String>> getGrants(Project project) {
        Map<ProjectPermissionKey, Set<String>> granted = new HashMap<>();
        grants.forEach((key, byProject) -> {
            Set<String> users = byProject.get(project.getId());
            if (users != null && !users.isEmpty()) {
                granted.put(key, new HashSet<>(users));
            }
        });
        return granted;
    }

    private synchronized Set<ProjectPermissionKey> grantedKeys() {
        return new HashSet<>(grants.keySet());
    }
}
