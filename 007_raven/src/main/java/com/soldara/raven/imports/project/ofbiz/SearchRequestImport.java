/*
 * Copies every SearchRequest row of a project backup into a named id mapper, storing the row's
 * whole attribute map as a JSON string keyed by the row id. The mapper is created and registered
 * on the ProjectImportMapper when the first row arrives, so setProjectImportMapper must run before
 * handleEntity. Other code can later fetch the stored rows by SEARCH_REQUESTS_MAPPER_NAME. The
 * remaining callbacks do nothing.
 */
package com.soldara.raven.imports.project.ofbiz;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.BackupSystemInformation;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.imports.project.handler.PluggableImportOfBizEntityHandler;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapperImpl;
import com.google.gson.Gson;
import com.soldara.raven.RavenComponent;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

@RavenComponent
public class SearchRequestImport implements PluggableImportOfBizEntityHandler {
  private static final String SEARCH_REQUEST_ENTITY = "SearchRequest";
  /**
   * Column keys of a SearchRequest row; only ID_KEY is read here.
   */
  public static final String ID_KEY = "id";
  public static final String NAME_KEY = "name";
  public static final String USER_KEY = "user";
  public static final String REQUEST_KEY = "request";
  /**
   * Public so readers of the stored search requests can find the same mapper.
   */
  public static final String SEARCH_REQUESTS_MAPPER_NAME = "com.soldara.plugins.xray-search-requests";

  private ProjectImportMapper projectImportMapper;

  @Override
  public void handleEntity(final String name, final Map<String, String> map) throws ParseException, AbortImportException {
    final String id = map.get(ID_KEY);
    // Looked up on every row rather than cached, so the mapper registered for the first row is
    // reused for the rest.
    ProjectImportIdMapper projectImportIdMapper = this.projectImportMapper.getNamedIdMapper(SEARCH_REQUESTS_MAPPER_NAME);
    
    if (projectImportIdMapper == null) {
      projectImportIdMapper = new SimpleProjectImportIdMapperImpl();
      this.projectImportMapper.putNamedIdMapper(SEARCH_REQUESTS_MAPPER_NAME, projectImportIdMapper);
    }
    // The JSON keeps every column: a row with id "10100" and name "Open" is stored under key
    // "10100" as a JSON object with both fields.
    projectImportIdMapper.mapValue(id, new Gson().toJson(map));
  }

  @Override
  public void startDocument() {
    //Not used, but implemented from the interface
  }

  @Override
  public void endDocument() {
    //Not used, but implemented from the interface
  }

  @Override
  public boolean handlesEntity(final String name) {
    return name.equals(SEARCH_REQUEST_ENTITY);
  }

  @Override
  public void setBackupProject(final BackupProject backupProject) {
    //Not used, but implemented from the interface
  }

  @Override
  public void setBackupSystemInformation(final BackupSystemInformation backupSystemInformation) {
    //Not used, but implemented from the interface
  }

  @Override
  public void setProjectImportMapper(final ProjectImportMapper projectImportMapper) {
    this.projectImportMapper = projectImportMapper;
  }

  @Override
  public void setProjectImportResults(@Nullable final ProjectImportResults projectImportResults) {
    //Not used, but implemented from the interface
  }
}
