/*
 * Picks out, among the OSPropertyEntry rows of a project backup, the entry for the requirement
 * coverage projects setting and records its row id for RequirementCoverageValueImport. The id is
 * stored under key "1" in a named id mapper shared through the ProjectImportMapper, which must be
 * set before any row is handled. The value import reads that id when it meets OSPropertyText rows,
 * so these entry rows have to be handled first.
 */
package com.soldara.raven.imports.project.ofbiz;

import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.BackupSystemInformation;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.handler.PluggableImportOfBizEntityHandler;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapperImpl;
import com.soldara.raven.RavenComponent;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

@RavenComponent
public class RequirementCoverageSettingImport implements PluggableImportOfBizEntityHandler {

  private static final String OS_PROPERTY_ENTRY = "OSPropertyEntry";
  private static final String KEY_PROPERTY_KEY = "propertyKey";
  private static final String KEY_ENTITY_NAME = "entityName";
  private static final String KEY_ENTITY_ID = "entityId";
  private static final String KEY_ID = "id";
  /**
   * Package-visible so RequirementCoverageValueImport reads the same named mapper and key.
   */
  static final String NAMED_MAPPER_KEY = "com.soldara.plugins.xray-requirement-coverage";
  static final String MAPPED_VALUE_KEY = "1";
  private static final String PROJECTS_PROPERTY_KEY = "requirement-coverage.projects";
  private static final String RAVEN_ENTITY_NAME = "com.soldara.raven";
  private static final String RAVEN_ENTITY_ID = "12345678987654321";

  private ProjectImportMapper projectImportMapper;

  @Override
  public void startDocument() { }

  @Override
  public void endDocument() { }

  @Override
  public boolean handlesEntity(String entityName) {
    // Only OSPropertyEntry rows reach handleEntity, and the name comparison is case-sensitive.
    return entityName.equals(OS_PROPERTY_ENTRY);
  }

  @Override
  public void handleEntity(String entityName, Map<String, String> properties) {

    final String propertyKey = properties.get(KEY_PROPERTY_KEY);
    final String entityNameProperty = properties.get(KEY_ENTITY_NAME);
    final String entityId = properties.get(KEY_ENTITY_ID);

    // All three properties must match the constants; StringUtils.equals is null-safe, so a row
    // missing any of them is skipped instead of failing.
    if
       (
       StringUtils.equals(PROJECTS_PROPERTY_KEY, propertyKey) &&
       StringUtils.equals(RAVEN_ENTITY_NAME,entityNameProperty) &&
       StringUtils.equals(RAVEN_ENTITY_ID,entityId)
        ) {

           final String id = properties.get(KEY_ID);
           ProjectImportIdMapper projectImportIdMapper = projectImportMapper.getNamedIdMapper(NAMED_MAPPER_KEY);

           // Created and registered on the first match, so later readers find the mapper by name.
           if (projectImportIdMapper == null) {
             projectImportIdMapper = new SimpleProjectImportIdMapperImpl();
             projectImportMapper.putNamedIdMapper(NAMED_MAPPER_KEY, projectImportIdMapper);
           }

           // Maps the fixed key to the entry's row id, which RequirementCoverageValueImport
           // compares against OSPropertyText row ids.
           projectImportIdMapper.mapValue(MAPPED_VALUE_KEY, id);
    }

  }

  @Override
  public void setBackupProject(BackupProject backupProject) { }

  @Override
  public void setBackupSystemInformation(BackupSystemInformation backupSystemInformation) { }

  @Override
  public void setProjectImportMapper(ProjectImportMapper projectImportMapper) {
    this.projectImportMapper = projectImportMapper;
  }

  @Override
  public void setProjectImportResults(@Nullable ProjectImportResults projectImportResults) { }
}
