// Stand-in for the Jira host API (com.atlassian.jira.plugin.projectpanel).
package com.atlassian.jira.plugin.projectpanel;

import java.util.Map;

/**
 * The module descriptor of a project tab panel.
 */
public interface ProjectTabPanelModuleDescriptor
{
    String getHtml(String resourceName, Map<String, ?> startingParams);
}
