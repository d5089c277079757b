// Stand-in for the Jira host: in-memory project versions.
package com.atlassian.jira.startup;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds the versions created through it, by id. A project's versions are ordered by their sequence; a new version
 * goes after the one it is scheduled after, else last.
 */
public class InMemoryVersionManager implements VersionManager {

    private final Map<Long, StoredVersion> versions = new TreeMap<>();
    private final ProjectManager projectManager;
    private long nextId = 10000;

    public InMemoryVersionManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public synchronized Version createVersion(String name, Date startDate, Date releaseDate, String description,
            Long projectId, Long scheduleAfterVersion, boolean released) throws CreateException {
        if (projectManager.getProjectObj(projectId) == null) {
            throw new CreateException("No project with id " + projectId);
        }
        if (getVersion(projectId, name) != null) {
            throw new CreateException("A version named " + name + " exists already in project " + projectId);
        }
        List<StoredVersion> projectVersions = ordered(projectId, true);
        long sequence = projectVersions.size() + 1;
        StoredVersion after = scheduleAfterVersion == null ? null : versions.get(scheduleAfterVersion);
        if (after != null && projectId.equals(after.projectId)) {
            sequence = after.sequence + 1;
            for (StoredVersion later : projectVersions) {
                if (later.sequence >= sequence) {
                    later.sequence++;
                }
            }
        }
        StoredVersion version = new StoredVersion(nextId++, name, description, projectId, sequence, startDate,
                releaseDate, released);
        versions.put(version.id, version);
        return version;
    }

    /** Archives the version or takes it out of the archive. */
    public synchronized void setArchived(Version version, boolean archived) {
        StoredVersion stored = versions.get(version.getId());
        if (stored != null) {
            stored.archived = archived;
        }
    }

    @Override
    public synchronized Version getVersion(Long id) {
        return id == null ? null : versions.get(id);
    }

    @Override
    public synchronized Version getVersion(Long projectId, String versionName) {
        return versions.values().stream().filter(v -> v.projectId.equals(projectId) && v.name.equalsIgnoreCase(versionName))
                .findFirst().orElse(null);
    }

    @Override
    public List<Version> getVersions(Long projectId) {
        return getVersions(projectId, true);
    }

    @Override
    public synchronized List<Version> getVersions(Long projectId, boolean includeArchived) {
        return new ArrayList<>(ordered(projectId, includeArchived));
    }

    @Override
    public synchronized List<Version> getVersionsByName(String versionName) {
        return versions.values().stream().filter(v -> v.name.equalsIgnoreCase(versionName)).collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<Version> getAllVersions() {
        return new ArrayList<>(versions.values());
    }

    @Override
    public synchronized Collection<Version> getAllVersionsForProjects(Collection<Project> projects, boolean includeArchived) {
        Set<Long> ids = projects.stream().map(Project::getId).collect(Collectors.toSet());
        return versions.values().stream().filter(v -> ids.contains(v.projectId) && (includeArchived || !v.archived))
                .sorted(Comparator.comparing((StoredVersion v) -> v.projectId).thenComparing(v -> v.sequence))
                .collect(Collectors.toList());
    }

    private List<StoredVersion> ordered(Long projectId, boolean includeArchived) {
        return versions.values().stream().filter(v -> v.projectId.equals(projectId) && (includeArchived || !v.archived))
                .sorted(Comparator.comparing(v -> v.sequence)).collect(Collectors.toList());
    }

    private class StoredVersion implements Version {

        private final Long id;
        private final String name;
        private final String description;
        private final Long projectId;
        private long sequence;
        private final Date startDate;
        private final Date releaseDate;
        private final boolean released;
        private boolean archived;

        StoredVersion(Long id, String name, String description, Long projectId, long sequence, Date startDate,
                Date releaseDate, boolean released) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.projectId = projectId;
            this.sequence = sequence;
            this.startDate = startDate;
            this.releaseDate = releaseDate;
            this.released = released;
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

        @Override
        public Long getProjectId() {
            return projectId;
        }

        @Override
        public Project getProject() {
            return projectManager.getProjectObj(projectId);
        }

        @Override
        public Project getProjectObject() {
            return getProject();
        }

        @Override
        public Long getSequence() {
            return sequence;
        }

        @Override
        public Date getStartDate() {
            return startDate;
        }

        @Override
        public Date getReleaseDate() {
            return releaseDate;
        }

        @Override
        public boolean isReleased() {
            return released;
        }

        @Override
        public boolean isArchived() {
            return archived;
        }
    }
}
