/*
 * Handles OSPropertyEntry rows during a Jira project import, keeping only those whose entityName
 * is com.soldara.raven.project and that have an entityId. It pairs with
 * ProjectSettingsPropertyValueImport, which handles the value rows sharing the same id. Whichever
 * row of a pair arrives first records its data with addValue under named keys, and the other one
 * completes the pair with updateValue, so entries and values may be read in either order. An entry
 * stores its entity id, property key and type under the three keys declared here, and the value
 * import looks these up.
 */
package com.soldara.raven.imports.project.ofbiz.property;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.imports.project.mapper.ProjectImportIdMapper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.project.ofbiz.OfbizEntityImport;

import java.util.Map;
import java.util.Optional;

@RavenComponent
public class ProjectSettingsPropertyEntryImport extends OfbizEntityImport {

    private static final String OS_PROPERTY_ENTRY_NAME = "OSPropertyEntry";

    public static final String ID_KEY = "id";
    public static final String ENTITY_NAME_KEY = "entityName";
    public static final String ENTITY_ID_KEY = "entityId";
    public static final String PROPERTY_KEY_FIELD = "propertyKey";
    public static final String TYPE_FIELD = "type";

    public static final String PROJECT_SETTINGS_ENTITY_ID_KEY = "com.soldara.plugins.xray-xray-project-settings-project-entry-entity-id";
    public static final String PROJECT_SETTINGS_PROPERTY_KEY = "com.soldara.plugins.xray-xray-project-settings-project-entry-property-key";
    public static final String PROJECT_SETTINGS_PROPERTY_TYPE = "com.soldara.plugins.xray-xray-project-settings-project-entry-property-type";

    @Override
    public void handleEntity(String name, Map<String, String> attributes) throws ParseException, AbortImportException {
        String id = attributes.get(ID_KEY);
        String entityName = attributes.get(ENTITY_NAME_KEY);
        String entityId = attributes.get(ENTITY_ID_KEY);
        String propertyKey = attributes.get(PROPERTY_KEY_FIELD);
        String type = attributes.get(TYPE_FIELD);

        // Rows for other entities, or without an entity id, record nothing, so a later value row
        // with the same id finds no entry data and is stored by the value import on its own.
        if (entityName == null || !entityName.equals("com.soldara.raven.project") || entityId == null) {
            return;
        }

        // A value row already seen for this id leaves its value under PROJECT_SETTINGS_VALUE_KEY.
        // When both the named mapper and that value are present, the pair is completed with
        // updateValue, and in that branch this entry's entity id, key and type are not recorded.
        ProjectImportIdMapper projectImportIdMapper = projectImportMapper.getNamedIdMapper(ProjectSettingsPropertyValueImport.PROJECT_SETTINGS_VALUE_KEY);
        Optional<String> existingValue = lookupValue(ProjectSettingsPropertyValueImport.PROJECT_SETTINGS_VALUE_KEY, id);

        if (projectImportIdMapper != null && existingValue.isPresent()) {
            updateValue(id, existingValue.get());
        } else {
            // No matching value yet: store the three attributes under this id so the value import
            // can find all of them when the value arrives.
            addValue(PROJECT_SETTINGS_ENTITY_ID_KEY, id, entityId);
            addValue(PROJECT_SETTINGS_PROPERTY_KEY, id, propertyKey);
            addValue(PROJECT_SETTINGS_PROPERTY_TYPE, id, type);
        }
    }

    /**
     * Only rows named exactly OSPropertyEntry reach handleEntity.
     */
    @Override
    public boolean handlesEntity(String name) {
        return name.equals(OS_PROPERTY_ENTRY_NAME);
    }
}
