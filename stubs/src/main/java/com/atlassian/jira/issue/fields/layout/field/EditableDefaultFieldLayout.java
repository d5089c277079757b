// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.layout.field).
package com.atlassian.jira.issue.fields.layout.field;

/**
 * The default field layout, which can be changed.
 */
public interface EditableDefaultFieldLayout extends FieldLayout {
}
