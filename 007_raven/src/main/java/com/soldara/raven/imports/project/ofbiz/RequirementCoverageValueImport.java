/*
 * Reads the requirement coverage projects setting from the OSPropertyText row whose id
 * RequirementCoverageSettingImport recorded. When the imported project is in that list, its new
 * project is added to the requirement project mappings. The recorded id is looked up once and
 * cached, and the JSON value is parsed with Gson into a list of project ids. setBackupProject and
 * setProjectImportMapper must run before handleEntity.
 */
package com.soldara.raven.imports.project.ofbiz;

import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.BackupSystemInformation;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.handler.PluggableImportOfBizEntityHandler;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.RequirementProjectMappingManager;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

@RavenComponent
public class RequirementCoverageValueImport implements PluggableImportOfBizEntityHandler {

  private static final String OS_PROPERTY_TEXT = "OSPropertyText";
  private static final String VALUE_KEY = "value";
  private static final String ID_KEY = "id";

  private final RequirementProjectMappingManager projectMappingManager;
  private final ProjectManager projectManager;

  private ProjectImportMapper projectImportMapper;
  /**
   * Row id of the setting's text value, filled on the first handled row and kept for the rest of
   * the import; holds the string "null" when no named mapper existed at that time.
   */
  private String cachedMappedId;
  private BackupProject backupProject;

  private static final Gson GSON = new Gson();

  public RequirementCoverageValueImport(RequirementProjectMappingManager projectMappingManager,
                                        ProjectManager projectManager) {
    this.projectMappingManager = projectMappingManager;
    this.projectManager = projectManager;
  }

  @Override
  public void startDocument() { }

  @Override
  public void endDocument() { }

  @Override
  public boolean handlesEntity(String entityName) {
    return entityName.equals(OS_PROPERTY_TEXT);
  }

  @Override
  public void handleEntity(String entityName, Map<String, String> properties) {
    final String id = properties.get(ID_KEY);

   if(cachedMappedId == null) {
     final ProjectImportIdMapper projectImportIdMapper =
         projectImportMapper.getNamedIdMapper(RequirementCoverageSettingImport.NAMED_MAPPER_KEY);
     if(projectImportIdMapper == null) {
       cachedMappedId = "null";
     } else {
       this.cachedMappedId = projectImportIdMapper.getMappedId(RequirementCoverageSettingImport.MAPPED_VALUE_KEY);
     }
   }

   // Only the row whose id equals the cached id is parsed; every other OSPropertyText row is
   // ignored.
   if(StringUtils.equals(id, cachedMappedId)) {
     final List<String> projectKeys = parseProjectIds(properties.get(VALUE_KEY));
     updateProjectMapping(projectKeys);
   }
  }

  /**
   * Keeps only the id equal to the backup's own project id, translates it to the new project id
   * through the project mapper and loads that Project. For example, with value ["10000","10001"]
   * and backup project 10001, the project mapped for 10001 is loaded and appended to the current
   * mappings, and the list is saved back. When the backup project is not in the list, nothing
   * changes.
   */
  private void updateProjectMapping(List<String> projectKeys) {
    final Project projectIdByKey = projectKeys.stream()
            .filter(id -> id.equals(backupProject.getProject().getId()))
            .findFirst()
            .map(id -> projectImportMapper.getProjectMapper().getMappedId(id))
            .map(id -> projectManager.getProjectObj(Long.valueOf(id)))
            .orElse(null);

    if (projectIdByKey != null) {
      List<Project> mappedProjects = projectMappingManager.getMappedProjects();
      mappedProjects.add(projectIdByKey);
      projectMappingManager.addProjects(mappedProjects);
    }
  }

  /**
   * Null, an empty string or a JSON array holding only an empty string yield an empty list; any
   * other value must be a JSON array of strings, or Gson throws.
   */
  private List<String> parseProjectIds(final String value) {
    final List<String> projectList;

    if (!isEmptyValue(value)) {
      Type listType = new TypeToken<List<String>>(){}.getType();
      projectList = GSON.fromJson(value, listType);
    } else {
      projectList = Collections.emptyList();
    }
    return projectList;
  }

  private boolean isEmptyValue(final String value) {
    return value == null || value.length() == 0 || "[\"\"]".equals(value);
  }

  @Override
  public void setBackupProject(BackupProject backupProject) {
    this.backupProject = backupProject;
  }

  @Override
  public void setBackupSystemInformation(BackupSystemInformation backupSystemInformation) { }

  @Override
  public void setProjectImportMapper(ProjectImportMapper projectImportMapper) {
    this.projectImportMapper = projectImportMapper;
  }

  @Override
  public void setProjectImportResults(@Nullable ProjectImportResults projectImportResults) { }
}
