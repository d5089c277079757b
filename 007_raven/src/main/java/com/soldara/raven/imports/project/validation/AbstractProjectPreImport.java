/*
 * Validates rows that touch several projects, given as a list of project keys, against the
 * projects present on this instance. All its work depends on the backup project's key being among
 * the given keys. storeEmptyProjects adds every other key whose project is absent or empty to a
 * HashSet kept in OverviewHandler under the caller's key. getProjectsWithIssues returns the other
 * keys whose projects already hold issues. getProjectKeyForIssueId maps an issue id to its project
 * key through issueKeyResolver.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.util.ProjectUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.RawEntity;

import com.soldara.raven.imports.project.ao.AbstractEntityImport;

abstract class AbstractProjectPreImport extends AbstractEntityImport {

    protected final IssueManager issueManager;

    private final ProjectManager projectManager;

    AbstractProjectPreImport(final Class<? extends RawEntity<?>> clazz,
                             final ProjectManager projectManager,
                             final IssueManager issueManager) {
        super(clazz);
        this.projectManager = projectManager;
        this.issueManager = issueManager;
    }

    // Records the other projects that are missing or empty on this instance, when the backup project is involved
    void storeEmptyProjects(final String validationKey, final String... projectKeys) {
        final String currentProjectKey = backupProject.getProject().getKey();
        // If the backup project is not among the keys, the row is ignored and the stored set is
        // not fetched.
        if (containsProjectKey(currentProjectKey, projectKeys)) {
            // The set returned by OverviewHandler is added to in place; being a set, a project
            // reported by many rows appears once.
            final Set<String> storedEmptyProjects = OverviewHandler.forProject(backupProject).get(validationKey, HashSet.class);
            for (final String projectKey : projectKeys) {
                addEmptyProject(currentProjectKey, projectKey, storedEmptyProjects);
            }
        }
    }

    // Other projects involved that already hold issues on this instance
    Set<String> getProjectsWithIssues(final String... projectKeys) {
        final String currentProjectKey = backupProject.getProject().getKey();
        // Example: keys {ABC, XYZ, ABC}, backup project ABC, XYZ holding issues gives {XYZ}; keys
        // {XYZ, DEF} give an empty set whatever their counts.
        if (containsProjectKey(currentProjectKey, projectKeys)) {
            return Arrays.stream(projectKeys)
                    .distinct()
                    .filter(projectKey -> hasIssues(currentProjectKey, projectKey))
                    .collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    protected Optional<String> getProjectKeyForIssueId(final Long issueId) {
        // Empty when the resolver knows no key for the id; otherwise the project part of the
        // resolved issue key.
        return Optional.ofNullable(issueKeyResolver.getIssueKeyForId(issueId.toString()))
                .map(IssueKey::from)
                .map(IssueKey::getProjectKey);
    }

    private boolean containsProjectKey(final String currentProjectKey, final String... projectKeys) {
        for (final String projectKey : projectKeys) {
            if (currentProjectKey.equals(projectKey)) return true;
        }
        return false;
    }

    private void addEmptyProject(final String currentProjectKey,
                                 final String projectKey,
                                 final Set<String> storedEmptyProjects) {
        // The backup project itself is never reported as empty.
        if (currentProjectKey.equals(projectKey)) return;

        final Project project = projectManager.getProjectObjByKey(projectKey);
        // An absent project and a project with zero issues are reported the same way.
        if (project == null) {
            storedEmptyProjects.add(projectKey);
        } else if (issueManager.getIssueCountForProject(project.getId()) == 0) {
            storedEmptyProjects.add(projectKey);
        }
    }

    private boolean hasIssues(final String currentProjectKey, final String projectKey) {
        // The backup project is excluded, so the result holds only other projects.
        if (currentProjectKey.equals(projectKey)) return false;
        return ProjectUtil.getIssueCountForProject(projectKey) > 0L;
    }

}
