// Stand-in for the Jira host API (com.atlassian.jira.plugin.customfield).
package com.atlassian.jira.plugin.customfield;

/**
 * The plug-in module that declares a custom field searcher.
 */
public interface CustomFieldSearcherModuleDescriptor {

    String getKey();

    String getCompleteKey();
}
