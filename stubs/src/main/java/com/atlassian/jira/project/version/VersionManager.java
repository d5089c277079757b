// Stand-in for the Jira host API (com.atlassian.jira.project).
package com.atlassian.jira.project.version;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.project.Project;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Finds and creates project versions.
 */
public interface VersionManager {
    Version createVersion(String name, Date startDate, Date releaseDate, String description, Long projectId,
            Long scheduleAfterVersion, boolean released) throws CreateException;

    Version getVersion(Long id);

    Version getVersion(Long projectId, String versionName);

    List<Version> getVersions(Long projectId);

    List<Version> getVersions(Long projectId, boolean includeArchived);

    List<Version> getVersionsByName(String versionName);

    Collection<Version> getAllVersions();

    Collection<Version> getAllVersionsForProjects(Collection<Project> projects, boolean includeArchived);
}
