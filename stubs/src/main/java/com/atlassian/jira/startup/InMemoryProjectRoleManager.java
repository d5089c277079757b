// Stand-in for the Jira host: in-memory project roles.
package com.atlassian.jira.startup;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Holds the project roles added, each stored with the next id, and the users that play a role in a project; the
 * host starts with none.
 */
public class InMemoryProjectRoleManager implements ProjectRoleManager {

    private final Map<Long, ProjectRole> roles = new ConcurrentSkipListMap<>();
    private final Map<String, Set<Long>> userRoles = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    /** Adds a role of that name and description. */
    public ProjectRole addProjectRole(String name, String description) {
        long id = nextId.getAndIncrement();
        ProjectRole role = new StoredRole(id, name, description);
        roles.put(id, role);
        return role;
    }

    /** Makes the user play the role in the project. */
    public void addActor(ProjectRole role, Project project, ApplicationUser user) {
        userRoles.computeIfAbsent(key(user, project), key -> ConcurrentHashMap.newKeySet()).add(role.getId());
    }

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles.values());
    }

    @Override
    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        if (user == null || project == null) {
            return new ArrayList<>();
        }
        Set<Long> ids = userRoles.getOrDefault(key(user, project), Set.of());
        return roles.values().stream().filter(role -> ids.contains(role.getId())).collect(Collectors.toList());
    }

    private static String key(ApplicationUser user, Project project) {
        return project.getId() + ":" + user.getKey();
    }

    private static class StoredRole implements ProjectRole {

        private final Long id;
        private final String name;
        private final String description;

        StoredRole(Long id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
