// Stand-in for the Jira host API (com.atlassian.jira.plugin.issuetabpanel).
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

/**
 * The module descriptor of an issue tab panel.
 */
public interface IssueTabPanelModuleDescriptor
{
    I18nHelper getI18nBean();

    String getHtml(String resourceName, Map<String, ?> startingParams);
}
