// Stand-in for the Jira host: the fields of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import org.apache.lucene.search.SortField;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Answers the host's fields: its system fields (summary, key, status, priority, ... by their host ids, each
 * searchable, and navigable but for the project and comments) and its custom fields (ids {@code customfield_<id>}),
 * read live from the custom field manager, every one navigable and searchable.
 */
public class InMemoryFieldManager implements FieldManager {

    private final CustomFieldManager customFieldManager;
    private final Map<String, SystemField> systemFields = new LinkedHashMap<>();

    public InMemoryFieldManager(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
        system("issuekey", "Key", true, Issue::getKey);
        system("summary", "Summary", true, Issue::getSummary);
        system("issuetype", "Issue Type", true, issue -> constant(issue.getIssueType()));
        system("status", "Status", true, issue -> constant(issue.getStatus()));
        system("priority", "Priority", true, issue -> constant(issue.getPriority()));
        system("resolution", "Resolution", true, issue -> constant(issue.getResolution()));
        system("assignee", "Assignee", true, issue -> user(issue.getAssignee()));
        system("reporter", "Reporter", true, issue -> user(issue.getReporter()));
        system("description", "Description", true, Issue::getDescription);
        system("environment", "Environment", true, Issue::getEnvironment);
        system("labels", "Labels", true, issue -> join(issue.getLabels(), Label::getLabel));
        system("components", "Component/s", true, issue -> join(issue.getComponents(), ProjectComponent::getName));
        system("fixVersions", "Fix Version/s", true, issue -> join(issue.getFixVersions(), Version::getName));
        system("versions", "Affects Version/s", true, issue -> join(issue.getAffectedVersions(), Version::getName));
        system("created", "Created", true, Issue::getCreated);
        system("updated", "Updated", true, Issue::getUpdated);
        system("resolutiondate", "Resolved", true, Issue::getResolutionDate);
        system("duedate", "Due Date", true, Issue::getDueDate);
        system("timeoriginalestimate", "Original Estimate", true, Issue::getOriginalEstimate);
        system("timeestimate", "Remaining Estimate", true, Issue::getEstimate);
        system("timespent", "Time Spent", true, Issue::getTimeSpent);
        // The project is not navigable here, though Jira offers it as an issue navigator column.
        system("project", "Project", false, issue -> issue.getProjectObject() == null ? null : issue.getProjectObject().getName());
        system("comment", "Comment", false, issue -> null);
    }

    @Override
    public Field getField(String id) {
        SystemField field = systemFields.get(id);
        return field != null ? field : customFieldManager.getCustomFieldObject(id);
    }

    @Override
    public ConfigurableField getConfigurableField(String id) {
        return customFieldManager.getCustomFieldObject(id);
    }

    @Override
    public NavigableField getNavigableField(String id) {
        SystemField field = systemFields.get(id);
        return field != null ? (field.navigable ? field : null) : customFieldManager.getCustomFieldObject(id);
    }

    @Override
    public boolean isExistingCustomField(String id) {
        return customFieldManager.getCustomFieldObject(id) != null;
    }

    @Override
    public Set<NavigableField> getAllAvailableNavigableFields() {
        Set<NavigableField> fields = systemFields.values().stream().filter(field -> field.navigable)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        fields.addAll(customFieldManager.getCustomFieldObjects());
        return fields;
    }

    @Override
    public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) {
        // The user is ignored here; Jira leaves out the fields that user cannot see.
        return getAllAvailableNavigableFields();
    }

    @Override
    public Set<SearchableField> getSystemSearchableFields() {
        return new LinkedHashSet<>(systemFields.values());
    }

    /** The fields are read from the custom field manager on every call, so there is nothing to reload. */
    @Override
    public void refresh() {
    }

    private void system(String id, String name, boolean navigable, Function<Issue, Object> value) {
        systemFields.put(id, new SystemField(id, name, navigable, value));
    }

    private static String constant(IssueConstant constant) {
        return constant == null ? null : constant.getName();
    }

    private static String user(ApplicationUser user) {
        return user == null ? null : user.getDisplayName();
    }

    private static <T> String join(Collection<T> values, Function<T, String> name) {
        return values == null || values.isEmpty() ? null : values.stream().map(name).collect(Collectors.joining(", "));
    }

    /**
     * A system field of the host: its value on an issue is read from the issue's getter, shown as plain text and
     * answered as such in JSON.
     */
    private static final class SystemField implements NavigableField, SearchableField, RestAwareField {

        private final String id;
        private final String name;
        private final boolean navigable;
        private final Function<Issue, Object> value;

        SystemField(String id, String name, boolean navigable, Function<Issue, Object> value) {
            this.id = id;
            this.name = name;
            this.navigable = navigable;
            this.value = value;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getNameKey() {
            return "issue.field." + id.toLowerCase();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<SortField> getSortFields(boolean sortOrder) {
            return Collections.singletonList(new SortField(id, SortField.Type.STRING, sortOrder));
        }

        @Override
        public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue) {
            Object shown = issue == null ? null : value.apply(issue);
            return shown == null ? "" : String.valueOf(shown).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        @Override
        public FieldJsonRepresentation getJsonFromIssue(Issue issue, boolean renderedVersionRequested, FieldLayoutItem fieldLayoutItem) {
            // The JSON holds the plain value, such as a status name; Jira's REST answer gives
            // objects, like a status with its id and name.
            return new FieldJsonRepresentation(new JsonData(value.apply(issue)));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SystemField && id.equals(((SystemField) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
