// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base of custom field types that store one value per issue through the value persister.
 */
public abstract class AbstractSingleFieldType<T> extends AbstractCustomFieldType<T, T> {

    protected static final String DEFAULT_VALUE_TYPE = "DefaultValue";

    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;

    protected AbstractSingleFieldType(CustomFieldValuePersister customFieldValuePersister,
            GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
    }

    protected abstract PersistenceFieldType getDatabaseType();

    protected abstract Object getDbValueFromObject(T customFieldObject);

    protected abstract T getObjectFromDbValue(Object databaseValue) throws FieldValidationException;

    public void createValue(CustomField field, Issue issue, T value) {
        customFieldValuePersister.createValues(field, issue.getId(), getDatabaseType(),
                Collections.singletonList(getDbValueFromObject(value)));
    }

    public void updateValue(CustomField field, Issue issue, T value) {
        customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(),
                value == null ? Collections.emptyList() : Collections.singletonList(getDbValueFromObject(value)));
    }

    public T getValueFromIssue(CustomField field, Issue issue) {
        List<Object> values = customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType());
        if (values == null || values.isEmpty() || values.get(0) == null) {
            return null;
        }
        try {
            return getObjectFromDbValue(values.get(0));
        } catch (FieldValidationException e) {
            return null;
        }
    }

    public Set<Long> remove(CustomField field) {
        return customFieldValuePersister.removeAllValues(field.getId());
    }

    public void validateFromParams(CustomFieldParams params, ErrorCollection errorCollection, FieldConfig config) {
        try {
            getValueFromCustomFieldParams(params);
        } catch (FieldValidationException e) {
            errorCollection.addError(config.getCustomField().getId(), e.getMessage());
        }
    }

    public T getValueFromCustomFieldParams(CustomFieldParams params) throws FieldValidationException {
        Object value = params == null ? null : params.getFirstValueForNullKey();
        return value == null ? null : getSingularObjectFromString(String.valueOf(value));
    }

    public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
        return params == null ? null : params.getFirstValueForNullKey();
    }

    public T getDefaultValue(FieldConfig config) {
        Object value = genericConfigManager.retrieve(DEFAULT_VALUE_TYPE, String.valueOf(config.getId()));
        try {
            return value == null ? null : getObjectFromDbValue(value);
        } catch (FieldValidationException e) {
            return null;
        }
    }

    public void setDefaultValue(FieldConfig config, T value) {
        genericConfigManager.update(DEFAULT_VALUE_TYPE, String.valueOf(config.getId()),
                value == null ? null : getDbValueFromObject(value));
    }

    public String getChangelogValue(CustomField field, T value) {
        return value == null ? "" : getStringFromSingularObject(value);
    }
}
