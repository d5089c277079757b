// Stand-in for the Jira host API (com.atlassian.jira.imports.project.customfield).
package com.atlassian.jira.imports.project.customfield;

/**
 * Maps the values of a custom field during a project import.
 */
public interface ProjectCustomFieldImporter
{
}
