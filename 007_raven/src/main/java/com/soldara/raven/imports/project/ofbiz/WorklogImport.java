/*
 * Copies every Worklog row of a project backup into a named id mapper, storing the row's full
 * attribute map as JSON under its id so that later import steps can read it back by
 * WORKLOG_MAPPER_NAME. setProjectImportMapper must be called before handleEntity, and the
 * remaining callbacks do nothing.
 */
package com.soldara.raven.imports.project.ofbiz;

import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.BackupSystemInformation;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.handler.PluggableImportOfBizEntityHandler;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapperImpl;
import com.google.gson.Gson;
import com.soldara.raven.RavenComponent;

import java.util.Map;

import javax.annotation.Nullable;

@RavenComponent
public class WorklogImport implements PluggableImportOfBizEntityHandler {
  private static final String WORKLOG_ENTITY = "Worklog";
  /**
   * Public so readers of the stored worklogs can fetch the same named mapper.
   */
  public static final String WORKLOG_MAPPER_NAME = "com.soldara.plugins.xray-worklog-mapper";
  private ProjectImportMapper projectImportMapper;

  @Override
  public boolean handlesEntity(final String name) {
    return name.equals(WORKLOG_ENTITY);
  }

  @Override
  public void handleEntity(final String name, final Map<String, String> map) {
    final String id = map.get("id");

    // Created and registered on the first row; later rows find it by name and add to it.
    ProjectImportIdMapper projectImportIdMapper = this.projectImportMapper.getNamedIdMapper(WORKLOG_MAPPER_NAME);

    if (projectImportIdMapper == null) {
      projectImportIdMapper = new SimpleProjectImportIdMapperImpl();
      this.projectImportMapper.putNamedIdMapper(WORKLOG_MAPPER_NAME, projectImportIdMapper);
    }
    // A new Gson is built for each row, and the JSON keeps every column: a row with id "20001" and
    // timeworked "3600" is stored under "20001" as an object with both fields.
    projectImportIdMapper.mapValue(id, new Gson().toJson(map));
  }

  @Override
  public void setProjectImportMapper(final ProjectImportMapper projectImportMapper) {
    this.projectImportMapper = projectImportMapper;
  }

  @Override
  public void setBackupProject(final BackupProject backupProject) {
    ///Not used, but implemented from the interface
  }

  @Override
  public void startDocument() {
    ///Not used, but implemented from the interface
  }

  @Override
  public void endDocument() {
    ///Not used, but implemented from the interface
  }

  @Override
  public void setBackupSystemInformation(final BackupSystemInformation backupSystemInformation) {
    ///Not used, but implemented from the interface
  }

  @Override
  public void setProjectImportResults(@Nullable final ProjectImportResults projectImportResults) {
    ///Not used, but implemented from the interface
  }
}
