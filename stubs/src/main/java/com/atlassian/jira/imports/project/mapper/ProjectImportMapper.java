// Stand-in for the Jira host API (com.atlassian.jira.imports.project.mapper).
package com.atlassian.jira.imports.project.mapper;

/**
 * Holds the id mappers of a project import.
 */
public interface ProjectImportMapper
{
    ProjectImportIdMapper getNamedIdMapper(String name);

    void putNamedIdMapper(String name, ProjectImportIdMapper mapper);

    SimpleProjectImportIdMapper getProjectMapper();

    SimpleProjectImportIdMapper getIssueMapper();

    SimpleProjectImportIdMapper getChangeGroupMapper();

    CustomFieldOptionMapper getCustomFieldOptionMapper();

    UserMapper getUserMapper();
}
