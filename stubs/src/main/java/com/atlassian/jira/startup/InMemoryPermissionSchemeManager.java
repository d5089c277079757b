// Stand-in for the Jira host: the permission scheme of a project, built from the grants of the in-memory permissions.
package com.atlassian.jira.startup;

import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A project's scheme holds one user grant per permission granted in it; a project without any grant has no scheme.
 */
public class InMemoryPermissionSchemeManager implements PermissionSchemeManager {

    private final InMemoryPermissionManager permissionManager;

    public InMemoryPermissionSchemeManager(InMemoryPermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public Scheme getSchemeFor(Project project) {
        if (project == null) {
            return null;
        }
        List<SchemeEntity> entities = new ArrayList<>();
        permissionManager.getGrants(project).forEach((key, users) ->
                users.forEach(user -> entities.add(new SchemeEntity("user", user, key.permissionKey()))));
        // A project without grants gets null here, while every Jira project always has a
        // permission scheme.
        return entities.isEmpty() ? null : new Scheme(project.getId(), "PermissionScheme", project.getKey() + " permissions", entities);
    }
}
