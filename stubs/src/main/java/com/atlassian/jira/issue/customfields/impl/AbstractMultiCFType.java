// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Base of custom field types that store several values per issue through the value persister.
 */
public abstract class AbstractMultiCFType<T> extends AbstractCustomFieldType<Collection<T>, T> {

    protected static final String DEFAULT_VALUE_TYPE = "DefaultValue";

    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;

    protected AbstractMultiCFType(CustomFieldValuePersister customFieldValuePersister,
            GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
    }

    protected abstract Comparator<T> getTypeComparator();

    protected abstract Object convertTypeToDbValue(T value);

    protected abstract T convertDbValueToType(Object dbValue);

    protected abstract PersistenceFieldType getDatabaseType();

    public void createValue(CustomField field, Issue issue, Collection<T> value) {
        customFieldValuePersister.createValues(field, issue.getId(), getDatabaseType(), toDbValues(value));
    }

    public void updateValue(CustomField field, Issue issue, Collection<T> value) {
        customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(), toDbValues(value));
    }

    public Collection<T> getValueFromIssue(CustomField field, Issue issue) {
        List<Object> dbValues = customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType());
        if (dbValues == null || dbValues.isEmpty()) {
            return null;
        }
        List<T> values = new ArrayList<>();
        for (Object dbValue : dbValues) {
            values.add(convertDbValueToType(dbValue));
        }
        Comparator<T> comparator = getTypeComparator();
        if (comparator != null) {
            values.sort(comparator);
        }
        return values;
    }

    public Set<Long> remove(CustomField field) {
        return customFieldValuePersister.removeAllValues(field.getId());
    }

    public Collection<T> getDefaultValue(FieldConfig config) {
        Object value = genericConfigManager.retrieve(DEFAULT_VALUE_TYPE, String.valueOf(config.getId()));
        if (!(value instanceof Collection)) {
            return null;
        }
        List<T> values = new ArrayList<>();
        for (Object dbValue : (Collection<?>) value) {
            values.add(convertDbValueToType(dbValue));
        }
        return values;
    }

    public void setDefaultValue(FieldConfig config, Collection<T> value) {
        genericConfigManager.update(DEFAULT_VALUE_TYPE, String.valueOf(config.getId()),
                value == null ? null : toDbValues(value));
    }

    public String getChangelogValue(CustomField field, Collection<T> value) {
        if (value == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (T item : value) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(getStringFromSingularObject(item));
        }
        return text.toString();
    }

    private List<Object> toDbValues(Collection<T> value) {
        List<Object> dbValues = new ArrayList<>();
        if (value != null) {
            for (T item : value) {
                dbValues.add(convertTypeToDbValue(item));
            }
        }
        return dbValues;
    }
}
