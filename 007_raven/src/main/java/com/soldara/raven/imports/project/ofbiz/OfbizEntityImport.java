package com.soldara.raven.imports.project.ofbiz;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.BackupSystemInformation;
import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.imports.project.handler.PluggableImportOfBizEntityHandler;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapperImpl;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.soldara.raven.imports.project.ofbiz.property.ProjectSettingsPropertyEntryImport;

import java.sql.Timestamp;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the handlers of the host's own backup entities that carry Raven data. Values are kept
 * in named id mappers of the project import; the project settings of the backup project are
 * written to the imported project once an entry and its value are both known.
 */
public abstract class OfbizEntityImport implements PluggableImportOfBizEntityHandler {

    private static final Logger logger = LoggerFactory.getLogger(OfbizEntityImport.class);
    /**
     * The entity name the project settings property sets are built under.
     */
    private static final String PROJECT_SETTINGS_ENTITY = "com.soldara.raven.project";

    protected ProjectImportMapper projectImportMapper;
    /**
     * All three fields are set by the host before any rows arrive and stay null until then.
     */
    protected BackupProject backupProject;
    protected ProjectImportResults importResults;

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void setBackupProject(final BackupProject backupProject) {
        this.backupProject = backupProject;
    }

    /**
     * Ignored; these handlers use only the backup project, mapper and results.
     */
    @Override
    public void setBackupSystemInformation(final BackupSystemInformation backupSystemInformation) {
    }

    @Override
    public void setProjectImportMapper(final ProjectImportMapper projectImportMapper) {
        this.projectImportMapper = projectImportMapper;
    }

    @Override
    public void setProjectImportResults(final ProjectImportResults projectImportResults) {
        this.importResults = projectImportResults;
    }

    protected Optional<String> lookupValue(final String mapperName, final String id) {
        // Empty both when the mapper does not exist yet and when the id is not in it.
        return Optional.ofNullable(projectImportMapper.getNamedIdMapper(mapperName))
                .map(mapper -> mapper.getMappedId(id));
    }

    protected void addValue(final String mapperName, final String id, final String value) {
        // The mapper is made on first use so later lookups by name find it.
        ProjectImportIdMapper mapper = projectImportMapper.getNamedIdMapper(mapperName);
        if (mapper == null) {
            mapper = new SimpleProjectImportIdMapperImpl();
            projectImportMapper.putNamedIdMapper(mapperName, mapper);
        }
        mapper.mapValue(id, value);
    }

    /**
     * Writes the value of the project settings entry with the given id to the imported project.
     */
    protected void updateValue(final String id, final String value) {
        final Optional<String> entityId = lookupValue(ProjectSettingsPropertyEntryImport.PROJECT_SETTINGS_ENTITY_ID_KEY, id);
        final Optional<String> propertyKey = lookupValue(ProjectSettingsPropertyEntryImport.PROJECT_SETTINGS_PROPERTY_KEY, id);
        final Optional<String> propertyType = lookupValue(ProjectSettingsPropertyEntryImport.PROJECT_SETTINGS_PROPERTY_TYPE, id);
        // Nothing is written until the entry's project, key and type and the value are all known.
        // The method can be called again once the rest arrives.
        if (!entityId.isPresent() || !propertyKey.isPresent() || !propertyType.isPresent() || value == null) {
            return;
        }
        final String newProjectId = projectImportMapper.getProjectMapper().getMappedId(entityId.get());
        // isNumeric rejects null and signs. A project with no mapping, or a non-numeric type code,
        // is skipped.
        if (!StringUtils.isNumeric(newProjectId) || !StringUtils.isNumeric(propertyType.get())) {
            return;
        }
        final PropertySet propertySet = ComponentAccessor.getComponent(JiraPropertySetFactory.class)
                .buildCachingPropertySet(PROJECT_SETTINGS_ENTITY, Long.valueOf(newProjectId), false);
        try {
            setProperty(propertySet, propertyKey.get(), Integer.parseInt(propertyType.get()), value);
        } catch (RuntimeException e) {
            logger.error("Project setting {} of project {} could not be imported", propertyKey.get(), newProjectId, e);
        }
    }

    private static void setProperty(final PropertySet propertySet, final String key, final int type, final String value) {
        switch (type) {
            case PropertySet.BOOLEAN:
                // Accepts "1" as well as "true" in any case; any other text is false.
                propertySet.setBoolean(key, "1".equals(value) || Boolean.parseBoolean(value));
                break;
            case PropertySet.INT:
                propertySet.setInt(key, Integer.parseInt(value));
                break;
            case PropertySet.LONG:
                propertySet.setLong(key, Long.parseLong(value));
                break;
            case PropertySet.DOUBLE:
                propertySet.setDouble(key, Double.parseDouble(value));
                break;
            case PropertySet.TEXT:
                propertySet.setText(key, value);
                break;
            case PropertySet.DATE:
                // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss[.fff]" form and throws
                // IllegalArgumentException otherwise.
                propertySet.setDate(key, Timestamp.valueOf(value));
                break;
            default:
                // Types not listed, such as plain strings, are written as strings.
                propertySet.setString(key, value);
        }
    }
}
