// Stand-in for the Jira host API (com.atlassian.jira.imports.project.mapper).
package com.atlassian.jira.imports.project.mapper;

import com.atlassian.jira.imports.project.customfield.ExternalCustomFieldOption;

import java.util.Collection;

/**
 * Maps custom field options of the backup to options of this system.
 */
public interface CustomFieldOptionMapper extends SimpleProjectImportIdMapper
{
    Collection<ExternalCustomFieldOption> getParentOptions(String configurationId);

    Collection<String> getRequiredOldIds();
}
