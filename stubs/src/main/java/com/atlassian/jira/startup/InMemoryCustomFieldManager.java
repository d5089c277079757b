// Stand-in for the Jira host: in-memory custom fields, with one configuration scheme each.
package com.atlassian.jira.startup;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import org.apache.lucene.search.SortField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Holds the custom field types and searchers the plug-in declares and the fields created with them. A field
 * applies where its contexts say (a context without project: every project) and to its issue types (null:
 * every type); its values are kept by its type. There is no cache, so clearing keeps everything.
 */
public class InMemoryCustomFieldManager implements CustomFieldManager {

    private static final String ID_PREFIX = "customfield_";

    private final Map<Long, CustomField> fields = new ConcurrentSkipListMap<>();
    private final Map<String, CustomFieldType<?, ?>> types = new ConcurrentHashMap<>();
    private final Map<String, List<CustomFieldSearcher>> searchers = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    /** Installs a custom field type module under its complete key (plug-in key:module key). */
    public void addCustomFieldType(String key, CustomFieldType<?, ?> type) {
        types.put(key, type);
    }

    /** Installs a searcher module for the custom field type of the complete key. */
    public void addCustomFieldSearcher(String typeKey, CustomFieldSearcher searcher) {
        searchers.computeIfAbsent(typeKey, key -> new ArrayList<>()).add(searcher);
    }

    @Override
    public CustomField getCustomFieldObject(String id) {
        if (id == null || !id.startsWith(ID_PREFIX)) {
            return null;
        }
        try {
            return getCustomFieldObject(Long.valueOf(id.substring(ID_PREFIX.length())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public CustomField getCustomFieldObject(Long id) {
        return id == null ? null : fields.get(id);
    }

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(fields.values());
    }

    @Override
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        return fields.values().stream().filter(field -> field.getRelevantConfig(issue) != null).collect(Collectors.toList());
    }

    @Override
    public List<CustomField> getCustomFieldObjects(Long projectId, String issueTypeId) {
        return fields.values().stream().filter(field -> ((StoredField) field).appliesTo(projectId, issueTypeId))
                .collect(Collectors.toList());
    }

    @Override
    public List<CustomField> getCustomFieldObjects(Long projectId, List<String> issueTypeIds) {
        if (issueTypeIds == null || issueTypeIds.isEmpty()) {
            return getCustomFieldObjects(projectId, (String) null);
        }
        return fields.values().stream()
                .filter(field -> issueTypeIds.stream().anyMatch(type -> ((StoredField) field).appliesTo(projectId, type)))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<CustomField> getCustomFieldObjectsByName(String name) {
        return fields.values().stream().filter(field -> field.getName().equals(name)).collect(Collectors.toList());
    }

    @Override
    public CustomFieldType getCustomFieldType(String key) {
        return key == null ? null : types.get(key);
    }

    @Override
    public List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType customFieldType) {
        List<CustomFieldSearcher> found = customFieldType == null ? null : searchers.get(customFieldType.getKey());
        return found == null ? Collections.emptyList() : new ArrayList<>(found);
    }

    @Override
    public CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
                                         CustomFieldSearcher customFieldSearcher, List<JiraContextNode> contexts,
                                         List<IssueType> issueTypes) {
        StoredField field = new StoredField(nextId.getAndIncrement(), fieldName, description, fieldType, customFieldSearcher,
                contexts, issueTypes);
        fields.put(field.getIdAsLong(), field);
        if (customFieldSearcher != null) {
            customFieldSearcher.init(field);
        }
        return field;
    }

    @Override
    public void clear() {
    }

    private static class StoredField implements CustomField, RestAwareField {

        private final Long id;
        private final String name;
        private final String description;
        private final CustomFieldType type;
        private final CustomFieldSearcher searcher;
        private final List<Long> projectIds;
        private final List<IssueType> issueTypes;
        private final Config config = new Config();

        StoredField(Long id, String name, String description, CustomFieldType type, CustomFieldSearcher searcher,
                    List<JiraContextNode> contexts, List<IssueType> issueTypes) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
            this.searcher = searcher;
            boolean global = contexts == null || contexts.stream().anyMatch(context -> context.getProjectId() == null);
            this.projectIds = global ? Collections.emptyList()
                    : contexts.stream().map(JiraContextNode::getProjectId).distinct().collect(Collectors.toList());
            this.issueTypes = issueTypes == null || issueTypes.isEmpty() ? Collections.singletonList(null)
                    : new ArrayList<>(issueTypes);
        }

        boolean appliesTo(Long projectId, String issueTypeId) {
            return (projectIds.isEmpty() || projectIds.contains(projectId)) && (isAllIssueTypes() || issueTypeId == null
                    || issueTypes.stream().anyMatch(type -> type != null && type.getId().equals(issueTypeId)));
        }

        // CustomField

        @Override
        public String getId() {
            return ID_PREFIX + id;
        }

        @Override
        public Long getIdAsLong() {
            return id;
        }

        @Override
        public String getNameKey() {
            return name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFieldName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getUntranslatedName() {
            return name;
        }

        @Override
        public String getUntranslatedDescription() {
            return description;
        }

        @Override
        public CustomFieldType getCustomFieldType() {
            return type;
        }

        @Override
        public CustomFieldSearcher getCustomFieldSearcher() {
            return searcher;
        }

        @Override
        public ClauseNames getClauseNames() {
            return new ClauseNames("cf[" + id + "]", name);
        }

        @Override
        public List<FieldConfigScheme> getConfigurationSchemes() {
            return Collections.singletonList(config);
        }

        @Override
        public FieldConfig getRelevantConfig(Issue issue) {
            return issue == null ? null : getRelevantConfig(issue.getProjectId(),
                    issue.getIssueType() == null ? null : issue.getIssueType().getId());
        }

        @Override
        public FieldConfig getRelevantConfig(IssueContext issueContext) {
            return getRelevantConfig(issueContext.getProjectId(), issueContext.getIssueTypeId());
        }

        private FieldConfig getRelevantConfig(Long projectId, String issueTypeId) {
            return appliesTo(projectId, issueTypeId) ? config : null;
        }

        @Override
        public Options getOptions(String key, IssueContext issueContext) {
            OptionsManager optionsManager = ComponentAccessor.getOptionsManager();
            FieldConfig config = getRelevantConfig(issueContext);
            return optionsManager == null || config == null ? null : optionsManager.getOptions(config);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object getValue(Issue issue) {
            return type.getValueFromIssue(this, issue);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object getDefaultValue(Issue issue) {
            FieldConfig config = getRelevantConfig(issue);
            return config == null ? null : type.getDefaultValue(config);
        }

        @Override
        public boolean isAllProjects() {
            return projectIds.isEmpty();
        }

        @Override
        public List<IssueType> getAssociatedIssueTypes() {
            return new ArrayList<>(issueTypes);
        }

        @Override
        public List<Project> getAssociatedProjectObjects() {
            ProjectManager projectManager = ComponentAccessor.getProjectManager();
            if (projectManager == null) {
                return Collections.emptyList();
            }
            return projectIds.stream().map(projectManager::getProjectObj).filter(Objects::nonNull).collect(Collectors.toList());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
                                IssueChangeHolder issueChangeHolder) {
            // The change holder is ignored, so no change item is recorded; Jira records the old
            // and new value there.
            if (modifiedValue.getOldValue() == null) {
                type.createValue(this, issue, modifiedValue.getNewValue());
            } else {
                type.updateValue(this, issue, modifiedValue.getNewValue());
            }
        }

        @Override
        public List<SortField> getSortFields(boolean sortOrder) {
            // This always sorts as text on the field id; Jira takes the sort from the field's type
            // and searcher.
            return Collections.singletonList(new SortField(getId(), SortField.Type.STRING, sortOrder));
        }

        @Override
        public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue) {
            Object value = getValue(issue);
            // This writes the value's text with &, < and > escaped; Jira renders the column view
            // template of the field's type.
            return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /** Answered by the field's type where it is read through REST, else none. */
        @Override
        public FieldJsonRepresentation getJsonFromIssue(Issue issue, boolean renderedVersionRequested, FieldLayoutItem fieldLayoutItem) {
            return type instanceof RestAwareCustomFieldType
                    ? ((RestAwareCustomFieldType) type).getJsonFromIssue(this, issue, renderedVersionRequested, fieldLayoutItem)
                    : null;
        }

        boolean isAllIssueTypes() {
            return issueTypes.contains(null);
        }

        /** The field's one configuration scheme with its one configuration. */
        private class Config implements FieldConfigScheme, FieldConfig {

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
                return StoredField.this;
            }

            @Override
            public FieldConfig getOneAndOnlyConfig() {
                return this;
            }

            @Override
            public boolean isAllProjects() {
                return StoredField.this.isAllProjects();
            }

            @Override
            public boolean isAllIssueTypes() {
                return StoredField.this.isAllIssueTypes();
            }

            @Override
            public List<Long> getAssociatedProjectIds() {
                return new ArrayList<>(projectIds);
            }

            @Override
            public List<Project> getAssociatedProjectObjects() {
                return StoredField.this.getAssociatedProjectObjects();
            }

            @Override
            public Collection<IssueType> getAssociatedIssueTypes() {
                return StoredField.this.getAssociatedIssueTypes();
            }

            @Override
            public String getFieldId() {
                return StoredField.this.getId();
            }

            @Override
            public CustomField getCustomField() {
                return StoredField.this;
            }
        }
    }
}
