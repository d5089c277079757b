// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * Reads all values of a custom field's search parameters.
 */
public class MultiSelectCustomFieldValueProvider implements CustomFieldValueProvider {

    public Object getStringValue(CustomField customField, CustomFieldParams params) {
        return params == null ? null : params.getValuesForNullKey();
    }

    public Object getValue(CustomField customField, CustomFieldParams params) {
        // Ignores the field and returns the raw text values, unlike Jira, which converts them
        // through the field's type.
        return getStringValue(customField, params);
    }
}
