// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Collections;
import java.util.Set;

/**
 * Base of custom field types whose value is worked out from the issue and never stored.
 */
public abstract class CalculatedCFType<T, S> extends AbstractCustomFieldType<T, S> {

    public void createValue(CustomField field, Issue issue, T value) {
    }

    public void updateValue(CustomField field, Issue issue, T value) {
    }

    public Set<Long> remove(CustomField field) {
        return Collections.emptySet();
    }

    public void validateFromParams(CustomFieldParams params, ErrorCollection errorCollection, FieldConfig config) {
    }

    public T getValueFromCustomFieldParams(CustomFieldParams params) throws FieldValidationException {
        return null;
    }

    public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
        return params == null ? null : params.getFirstValueForNullKey();
    }

    public T getDefaultValue(FieldConfig config) {
        return null;
    }

    public void setDefaultValue(FieldConfig config, T value) {
    }

    public String getChangelogValue(CustomField field, T value) {
        return null;
    }
}
