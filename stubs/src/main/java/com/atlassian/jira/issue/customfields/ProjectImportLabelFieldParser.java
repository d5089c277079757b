// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

/**
 * Reads label values of custom fields during a project import.
 */
public interface ProjectImportLabelFieldParser {
}
