// Stand-in for the Jira host API (com.atlassian.jira.plugin.customfield).
package com.atlassian.jira.plugin.customfield;

/**
 * The plug-in module that declares a custom field type.
 */
public interface CustomFieldTypeModuleDescriptor {

    String getCompleteKey();

    String getName();

    String getDescription();
}
