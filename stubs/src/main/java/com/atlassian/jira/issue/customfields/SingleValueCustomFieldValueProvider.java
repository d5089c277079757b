// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * Reads the first value of a custom field's search parameters.
 */
public class SingleValueCustomFieldValueProvider implements CustomFieldValueProvider {

    public Object getStringValue(CustomField customField, CustomFieldParams params) {
        return params == null ? null : params.getFirstValueForNullKey();
    }

    public Object getValue(CustomField customField, CustomFieldParams params) {
        // Ignores the field and returns the raw first text value, unlike Jira, which converts it
        // through the field's type.
        return getStringValue(customField, params);
    }
}
