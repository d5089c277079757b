// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

/**
 * A custom field type whose value holds several settable items.
 */
public interface MultipleSettableCustomFieldType<T, S> extends CustomFieldType<T, S> {
}
