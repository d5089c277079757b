// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web;

import com.atlassian.jira.issue.Issue;

/**
 * Tells whether a field is hidden for a project and issue type.
 */
public interface FieldVisibilityManager {

    boolean isFieldHidden(Long projectId, String fieldId, String issueTypeId);

    boolean isFieldHidden(String fieldId, Issue issue);
}
