// Stand-in for the Jira host API (com.atlassian.jira.imports.project.ao.handler).
package com.atlassian.jira.imports.project.ao.handler;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.BackupSystemInformation;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;

import java.util.Map;

/**
 * Handles the rows of the plug-in's Active Objects tables during a project import.
 */
public interface PluggableImportAoEntityHandler
{
    Long WEIGHT_NONE = Long.MIN_VALUE;

    void startDocument();

    boolean handlesEntity(String tableName);

    void handleEntity(String tableName, Map<String, Object> row) throws ParseException, AbortImportException;

    void endTable(String tableName);

    void setBackupProject(BackupProject backupProject);

    void setBackupSystemInformation(BackupSystemInformation backupSystemInformation);

    void setProjectImportMapper(ProjectImportMapper projectImportMapper);

    void setProjectImportResults(ProjectImportResults projectImportResults);
}
