// Stand-in for the Jira host API (com.atlassian.jira.imports.project.customfield).
package com.atlassian.jira.imports.project.customfield;

/**
 * A custom field type whose values can be carried over by a project import.
 */
public interface ProjectImportableCustomField
{
    ProjectCustomFieldImporter getProjectImporter();
}
