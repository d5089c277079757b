// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.config).
package com.atlassian.jira.plugins.importer.imports.config;

import java.util.Collection;
import java.util.Map;

/**
 * Holds which source fields get their values mapped, and the mapping chosen for each value.
 */
public interface ValueMappingHelper
{
    Collection<String> getFieldsForValueMapping();

    void populateFieldForValueMappings(Map<String, String> fieldsForValueMapping);

    void populateValueMappings(Map<String, ?> requestParameters);

    void initDistinctValuesCache();

    void copyToNewProperties(Map<String, String> properties);

    void copyFromProperties(Map<String, String> properties);
}
