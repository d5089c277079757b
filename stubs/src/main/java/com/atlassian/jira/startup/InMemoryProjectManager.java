// Stand-in for the Jira host: in-memory projects.
package com.atlassian.jira.startup;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.version.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Holds the projects created through it, each stored with the next id (the host starts with none). A project's
 * issue types are those of its issue type scheme; its components are kept with it, its versions are those the
 * host's version manager holds for it.
 */
public class InMemoryProjectManager implements ProjectManager {

    private static final ProjectTypeKey SOFTWARE = new ProjectTypeKey("software");
    /** The host's property of an archived project, in its property tables. */
    private static final String ARCHIVED_PROPERTY = "jira.archiving.projects";

    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final Map<Long, StoredProject> projects = new ConcurrentSkipListMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    public InMemoryProjectManager(IssueTypeSchemeManager issueTypeSchemeManager) {
        this.issueTypeSchemeManager = issueTypeSchemeManager;
    }

    /** Creates a project of that key, name and lead; the key must not be taken. */
    public synchronized Project createProject(String key, String name, String leadUserName) {
        if (getProjectObjByKey(key) != null) {
            throw new IllegalStateException("A project with the key " + key + " exists");
        }
        StoredProject project = new StoredProject(nextId.getAndIncrement(), key, name, leadUserName);
        projects.put(project.id, project);
        HostTables.write(HostTables.sql("INSERT INTO project (id, pkey) VALUES (?, ?)", project.id, key));
        return project;
    }

    /** Archives the project or takes it out of the archive. */
    public void setArchived(Project project, boolean archived) {
        StoredProject stored = projects.get(project.getId());
        if (stored != null) {
            stored.archived = archived;
            HostTables.write(HostTables.sql("DELETE FROM propertyentry WHERE entity_id = ? AND property_key = ?", stored.id,
                    ARCHIVED_PROPERTY));
            if (archived) {
                HostTables.write(HostTables.sql("INSERT INTO propertyentry (id, entity_name, entity_id, property_key) VALUES (?, ?, ?, ?)",
                        HostTables.nextId(), "Project", stored.id, ARCHIVED_PROPERTY));
            }
        }
    }

    @Override
    public Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    @Override
    public Project getProjectObjByKey(String projectKey) {
        return projects.values().stream().filter(project -> project.key.equalsIgnoreCase(projectKey)).findFirst().orElse(null);
    }

    @Override
    public Project getProjectByCurrentKey(String projectKey) {
        return projects.values().stream().filter(project -> project.key.equals(projectKey)).findFirst().orElse(null);
    }

    @Override
    public Project getProjectObjByName(String projectName) {
        return projects.values().stream().filter(project -> project.name.equalsIgnoreCase(projectName)).findFirst().orElse(null);
    }

    @Override
    public List<Project> getProjectObjects() {
        return getProjects();
    }

    @Override
    public List<Project> getProjects() {
        return projects.values().stream().filter(project -> !project.archived).collect(Collectors.toList());
    }

    @Override
    public List<Project> getArchivedProjects() {
        return projects.values().stream().filter(project -> project.archived).collect(Collectors.toList());
    }

    /** The avatar the host gives a project until one is chosen. */
    private static final Avatar DEFAULT_AVATAR = new Avatar() {
        @Override
        public Long getId() {
            return 10000L;
        }

        @Override
        public String getFileName() {
            return "defaultproject.png";
        }
    };

    private class StoredProject implements Project {

        private final Long id;
        private final String key;
        private final String name;
        private final String leadUserName;
        private final List<ProjectComponent> components = new CopyOnWriteArrayList<>();
        private volatile boolean archived;

        StoredProject(Long id, String key, String name, String leadUserName) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.leadUserName = leadUserName;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getOriginalKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        /** No avatar has been set for the project: it shows the host's default project avatar. */
        @Override
        public Avatar getAvatar() {
            return DEFAULT_AVATAR;
        }

        /** The project is in no category. */
        @Override
        public ProjectCategory getProjectCategory() {
            return null;
        }

        @Override
        public Collection<ProjectComponent> getComponents() {
            return new ArrayList<>(components);
        }

        @Override
        public String getLeadUserName() {
            return leadUserName;
        }

        @Override
        public Collection<IssueType> getIssueTypes() {
            return issueTypeSchemeManager.getIssueTypesForProject(this);
        }

        @Override
        public Collection<Version> getVersions() {
            return ComponentAccessor.getVersionManager().getVersions(id);
        }

        @Override
        public ProjectTypeKey getProjectTypeKey() {
            // Every project is a software project here, while Jira keeps each project's own type.
            return SOFTWARE;
        }

        @Override
        public boolean isArchived() {
            return archived;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Project && id.equals(((Project) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
