// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * Reads a custom field's value from the search parameters.
 */
public interface CustomFieldValueProvider {

    Object getStringValue(CustomField customField, CustomFieldParams params);

    Object getValue(CustomField customField, CustomFieldParams params);
}
