// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

/**
 * A custom field type whose value is a set of options.
 */
public interface MultipleCustomFieldType<T, S> extends CustomFieldType<T, S> {
}
