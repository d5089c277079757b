// Stand-in for the Jira host API (com.atlassian.jira.imports.project.ao.handler).
package com.atlassian.jira.imports.project.ao.handler;

import java.util.Map;

/**
 * Handles the rows of the plug-in's Active Objects tables during a project import.
 */
public interface PluggableImportAoEntityHandler
{
    Long WEIGHT_NONE = Long.MIN_VALUE;

    void startDocument();

    boolean handlesEntity(String tableName);

    void handleEntity(String tableName, Map<String, Object> row);

    void endTable(String tableName);
}
