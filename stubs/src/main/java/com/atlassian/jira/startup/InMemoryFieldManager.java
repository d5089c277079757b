// Stand-in for the Jira host: the fields of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Answers the host's fields from the custom field manager: the stand-in host holds no system field objects, so
 * its fields are its custom fields (ids {@code customfield_<id>}), read live, every one navigable and searchable.
 */
public class InMemoryFieldManager implements FieldManager {

    private final CustomFieldManager customFieldManager;

    public InMemoryFieldManager(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    @Override
    public Field getField(String id) {
        return customFieldManager.getCustomFieldObject(id);
    }

    @Override
    public ConfigurableField getConfigurableField(String id) {
        return customFieldManager.getCustomFieldObject(id);
    }

    @Override
    public NavigableField getNavigableField(String id) {
        return customFieldManager.getCustomFieldObject(id);
    }

    @Override
    public boolean isExistingCustomField(String id) {
        return customFieldManager.getCustomFieldObject(id) != null;
    }

    @Override
    public Set<NavigableField> getAllAvailableNavigableFields() {
        return new LinkedHashSet<>(customFieldManager.getCustomFieldObjects());
    }

    @Override
    public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) {
        return getAllAvailableNavigableFields();
    }

    @Override
    public Set<SearchableField> getSystemSearchableFields() {
        return new LinkedHashSet<>();
    }

    /** The fields are read from the custom field manager on every call, so there is nothing to reload. */
    @Override
    public void refresh() {
    }
}
