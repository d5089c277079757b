// Stand-in for the Jira host API (com.atlassian.jira.imports.project.mapper).
package com.atlassian.jira.imports.project.mapper;

/**
 * An id mapper that also records the values it meets.
 */
public interface ProjectImportIdMapper extends SimpleProjectImportIdMapper
{
    void mapValue(String oldId, String newId);
}
