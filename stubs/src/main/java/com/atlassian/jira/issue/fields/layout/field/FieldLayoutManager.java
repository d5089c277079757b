// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.layout.field).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

/**
 * Reads field layouts.
 */
public interface FieldLayoutManager {

    FieldLayout getFieldLayout(Issue issue);

    FieldLayout getFieldLayout(com.atlassian.jira.project.Project project, String issueTypeId);

    EditableDefaultFieldLayout getEditableDefaultFieldLayout();
}
