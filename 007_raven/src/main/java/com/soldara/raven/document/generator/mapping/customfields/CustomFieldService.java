package com.soldara.raven.document.generator.mapping.customfields;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Optional;

/**
 * Resolves custom fields by display name, including untranslated and per-locale translated names,
 * with an optional numeric ID that pins down one field.
 */
public interface CustomFieldService {

    /**
     * Checks if the given name corresponds to the name of an existing Custom Field
     * @param name - the name to check
     * @return whether the name matches an existing Custom Field's name
     */
    boolean isCustomField(String name);

    /**
     * Retrieves the Custom Field corresponding to the given name
     * @param name - the name of the Custom Field to retrieve
     * @return an Optional containing the Custom Field corresponding to the given name or an empty Optional if there is no Custom Field with the given name
     */
    Optional<CustomField> getCustomFieldByName(String name);

    /**
     * Retrieves the Custom Field corresponding to the given name and ID
     * @param name - the name of the Custom Field to retrieve
     * @param id - the ID of the Custom Field to retrieve
     * @return an Optional containing the Custom Field corresponding to the given name and ID or an empty Optional if there is no Custom Field with the given name and ID
     */
    Optional<CustomField> getCustomFieldByNameAndID(String name, long id);

    /**
     * Checks if the given name and ID corresponds to the name and ID of an existing Custom Field
     * @param name - the name to check
     * @param id - the ID to check
     * @return whether the name and ID match an existing Custom Field's name and ID
     */
    boolean isCustomField(String name, long id);

}
