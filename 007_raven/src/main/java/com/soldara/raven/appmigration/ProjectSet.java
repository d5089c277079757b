package com.soldara.raven.appmigration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.soldara.raven.dao.TestRunMigrationDAO;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The migrated projects, giving for each the unarchived test runs to export: runs of the project's
 * test executions whose tests lie in the migrated projects. Read once per project.
 */
public class ProjectSet {

    private final Set<Project> projects;
    private final Map<Long, Set<Long>> testRunIds = new ConcurrentHashMap<>();

    private ProjectSet(Set<Project> projects) {
        // This is an unmodifiable copy that keeps the caller's order and is unaffected by later
        // changes to the caller's set.
        this.projects = Collections.unmodifiableSet(new LinkedHashSet<>(projects));
    }

    public static ProjectSet of(Set<Project> projects) {
        return new ProjectSet(projects);
    }

    public Set<Project> getProjects() {
        return projects;
    }

    public Set<Long> getTestRunIds(Project project) {
        // computeIfAbsent reads each project's runs once and caches them by project id. A null
        // result from the DAO is not cached, so it is read again next time.
        return testRunIds.computeIfAbsent(project.getId(), projectId ->
                ComponentAccessor.getOSGiComponentInstanceOfType(TestRunMigrationDAO.class)
                        .getUnarchivedTestRunIds(projects, projectId));
    }
}
