/*
 * Handles the five OSProperty value row types of a project import and matches each one to its
 * OSPropertyEntry by their shared id. When ProjectSettingsPropertyEntryImport has already recorded
 * the entity id, property key and type for that id, the value goes to updateValue. Otherwise it is
 * stored under PROJECT_SETTINGS_VALUE_KEY, where the entry import looks for it when its row
 * arrives later.
 */
package com.soldara.raven.imports.project.ofbiz.property;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.google.common.collect.Sets;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.project.ofbiz.OfbizEntityImport;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

@RavenComponent
public class ProjectSettingsPropertyValueImport extends OfbizEntityImport {

    public static final String PROJECT_SETTINGS_VALUE_KEY = "com.soldara.plugins.xray-xray-project-settings-project-entry-value";

    /**
     * Value rows of any other type name are not handled, since handlesEntity checks against this
     * set.
     */
    private static final Set<String> SUPPORTED_PROPERTY_TYPES = Sets.newHashSet(
            "OSPropertyDate",
            "OSPropertyDecimal",
            "OSPropertyNumber",
            "OSPropertyString",
            "OSPropertyText"
    );

    public static final String ID_KEY = "id";
    public static final String VALUE_KEY = "value";

    @Override
    public void handleEntity(String name, Map<String, String> attributes) throws ParseException, AbortImportException {
        String id = attributes.get(ID_KEY);
        String value = attributes.get(VALUE_KEY);

        Optional<String> entityId = lookupValue(ProjectSettingsPropertyEntryImport.PROJECT_SETTINGS_ENTITY_ID_KEY, id);
        Optional<String> propertyKey = lookupValue(ProjectSettingsPropertyEntryImport.PROJECT_SETTINGS_PROPERTY_KEY, id);
        Optional<String> propertyType = lookupValue(ProjectSettingsPropertyEntryImport.PROJECT_SETTINGS_PROPERTY_TYPE, id);

        // All three entry attributes must be present. An entry skipped by the entity name check
        // records none of them, so its values always take the addValue branch.
        if (entityId.isPresent() && propertyKey.isPresent() && propertyType.isPresent()) {
            updateValue(id, value);
        } else {
            addValue(PROJECT_SETTINGS_VALUE_KEY, id, value);
        }
    }

    @Override
    public boolean handlesEntity(String name) {
        return SUPPORTED_PROPERTY_TYPES.contains(name);
    }
}
