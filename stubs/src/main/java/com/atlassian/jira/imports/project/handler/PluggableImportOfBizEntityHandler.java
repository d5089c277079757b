// Stand-in for the Jira host API (com.atlassian.jira.imports.project.handler).
package com.atlassian.jira.imports.project.handler;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.BackupSystemInformation;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;

import java.util.Map;

/**
 * Handles the entities of the host's backup file during a project import.
 */
public interface PluggableImportOfBizEntityHandler
{
    void handleEntity(String entityName, Map<String, String> attributes) throws ParseException, AbortImportException;

    void startDocument();

    void endDocument();

    boolean handlesEntity(String entityName);

    void setBackupProject(BackupProject backupProject);

    void setBackupSystemInformation(BackupSystemInformation backupSystemInformation);

    void setProjectImportMapper(ProjectImportMapper projectImportMapper);

    void setProjectImportResults(ProjectImportResults projectImportResults);
}
