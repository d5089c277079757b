// Stand-in for the Jira host API (com.atlassian.jira.imports.project.mapper).
package com.atlassian.jira.imports.project.mapper;

import java.util.Collection;

/**
 * Maps ids of the backup to ids of this system.
 */
public interface SimpleProjectImportIdMapper
{
    String getMappedId(String oldId);

    String getKey(String oldId);

    Collection<String> getAllMappedIds();
}
