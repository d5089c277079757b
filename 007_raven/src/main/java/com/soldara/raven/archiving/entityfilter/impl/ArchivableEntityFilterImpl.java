package com.soldara.raven.archiving.entityfilter.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.platform.ArchivePlatform;
import com.soldara.raven.model.TestRun;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads the archived flag of Jira issues and projects and the ARCHIVED column of test runs.
 */
public class ArchivableEntityFilterImpl implements ArchivableEntityFilter {

    /**
     * Compared ignoring case, so "y" also marks a run archived; any other value, null included,
     * reads as active.
     */
    private static final String ARCHIVED = "Y";

    private final ProjectManager projectManager;

    public ArchivableEntityFilterImpl(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public boolean isArchived(Issue issue) {
        // The platform check comes first, so issue.isArchived() is never called where Jira lacks
        // issue archiving.
        return issue != null && ArchivePlatform.isIssueArchivingSupported() && issue.isArchived();
    }

    @Override
    public boolean isArchived(Project project) {
        return project != null && project.isArchived();
    }

    @Override
    public boolean isArchived(TestRun testRun) {
        return testRun != null && ARCHIVED.equalsIgnoreCase(testRun.getArchived());
    }

    /**
     * Null ids and ids with no project are dropped; the set keeps input order and drops
     * duplicates, e.g. [3, null, 3, 7] with 7 archived gives {3}.
     */
    @Override
    public Set<Long> filterNonArchived(Collection<Long> projectIds) {
        return projectIds.stream()
                .filter(Objects::nonNull)
                .map(projectManager::getProjectObj)
                .filter(project -> project != null && !project.isArchived())
                .map(Project::getId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
