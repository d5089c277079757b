// Stand-in for the Jira host: in-memory field configuration schemes.
package com.atlassian.jira.startup;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Holds the stored configuration schemes of fields by id, each with its one configuration, the projects it
 * applies to (a context without project: every project) and its issue types (none or a null type: every type).
 */
public class InMemoryFieldConfigSchemeManager implements FieldConfigSchemeManager {

    private final Map<Long, StoredScheme> schemes = new ConcurrentSkipListMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    @Override
    public List<FieldConfigScheme> getConfigSchemesForField(ConfigurableField field) {
        return schemes.values().stream().filter(scheme -> sameField(scheme.field, field)).collect(Collectors.toList());
    }

    @Override
    public FieldConfigScheme getFieldConfigScheme(Long id) {
        return id == null ? null : schemes.get(id);
    }

    @Override
    public FieldConfigScheme createFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts,
            List<IssueType> issueTypes, ConfigurableField field) {
        StoredScheme stored = new StoredScheme(nextId.getAndIncrement(), field);
        stored.name = scheme.getName();
        stored.description = scheme.getDescription();
        stored.setContexts(contexts);
        if (issueTypes != null) {
            issueTypes.stream().filter(Objects::nonNull).forEach(stored.issueTypes::add);
        }
        schemes.put(stored.id, stored);
        return stored;
    }

    @Override
    public FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts,
            ConfigurableField field) {
        StoredScheme stored = scheme.getId() == null ? null : schemes.get(scheme.getId());
        if (stored == null) {
            return createFieldConfigScheme(scheme, contexts, null, field);
        }
        stored.name = scheme.getName();
        stored.description = scheme.getDescription();
        stored.setContexts(contexts);
        return stored;
    }

    @Override
    public void removeFieldConfigScheme(Long id) {
        if (id != null) {
            schemes.remove(id);
        }
    }

    @Override
    public void removeSchemeAssociation(List<JiraContextNode> contexts, ConfigurableField configurableField) {
        for (StoredScheme scheme : schemes.values()) {
            if (sameField(scheme.field, configurableField) && contexts != null) {
                for (JiraContextNode context : contexts) {
                    if (context.getProjectId() == null) {
                        scheme.allProjects = false;
                    } else {
                        scheme.projectIds.remove(context.getProjectId());
                    }
                }
            }
        }
    }

    private static boolean sameField(ConfigurableField a, ConfigurableField b) {
        return a != null && b != null && Objects.equals(a.getId(), b.getId());
    }

    private static class StoredScheme implements FieldConfigScheme, FieldConfig {

        private final Long id;
        private final ConfigurableField field;
        private final Set<Long> projectIds = new ConcurrentSkipListSet<>();
        private final List<IssueType> issueTypes = new CopyOnWriteArrayList<>();
        private volatile String name;
        private volatile String description;
        private volatile boolean allProjects;

        StoredScheme(Long id, ConfigurableField field) {
            this.id = id;
            this.field = field;
        }

        void setContexts(List<JiraContextNode> contexts) {
            projectIds.clear();
            allProjects = false;
            if (contexts != null) {
                for (JiraContextNode context : contexts) {
                    if (context.getProjectId() == null) {
                        allProjects = true;
                    } else {
                        projectIds.add(context.getProjectId());
                    }
                }
            }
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
        public ConfigurableField getField() {
            return field;
        }

        @Override
        public FieldConfig getOneAndOnlyConfig() {
            return this;
        }

        @Override
        public boolean isAllProjects() {
            return allProjects;
        }

        @Override
        public boolean isAllIssueTypes() {
            return issueTypes.isEmpty();
        }

        @Override
        public List<Long> getAssociatedProjectIds() {
            return new ArrayList<>(projectIds);
        }

        @Override
        public List<Project> getAssociatedProjectObjects() {
            ProjectManager projectManager = ComponentAccessor.getProjectManager();
            List<Project> projects = new ArrayList<>();
            if (projectManager != null) {
                projectIds.stream().map(projectManager::getProjectObj).filter(Objects::nonNull).forEach(projects::add);
            }
            return projects;
        }

        @Override
        public Collection<IssueType> getAssociatedIssueTypes() {
            return new ArrayList<>(issueTypes);
        }

        @Override
        public String getFieldId() {
            return field == null ? null : field.getId();
        }

        @Override
        public CustomField getCustomField() {
            return field instanceof CustomField ? (CustomField) field : null;
        }
    }
}
