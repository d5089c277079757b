// Stand-in for the Jira host API (com.atlassian.jira.plugin.jql.function).
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.util.I18nHelper;

/**
 * The module descriptor of a JQL function.
 */
public interface JqlFunctionModuleDescriptor
{
    I18nHelper getI18nBean();
}
