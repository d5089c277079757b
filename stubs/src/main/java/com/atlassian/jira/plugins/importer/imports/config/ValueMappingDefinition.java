// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.config).
package com.atlassian.jira.plugins.importer.imports.config;

import java.util.Collection;
import java.util.Set;

/**
 * A source field whose values can be mapped to values of the host.
 */
public interface ValueMappingDefinition
{
    String getExternalFieldId();

    String getDescription();

    Set<String> getDistinctValues();

    String getJiraFieldId();

    Collection<ValueMappingEntry> getTargetValues();

    Collection<ValueMappingEntry> getDefaultValues();

    boolean canBeBlank();

    boolean canBeImportedAsIs();

    boolean canBeCustom();

    boolean isMandatory();
}
