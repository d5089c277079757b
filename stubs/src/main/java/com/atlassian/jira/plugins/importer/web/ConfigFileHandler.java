// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.web).
package com.atlassian.jira.plugins.importer.web;

import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean2;

/**
 * Reads the configuration file a user gives on the setup page.
 */
public interface ConfigFileHandler
{
    boolean populateFromConfigFile(AbstractSetupPage setupPage, AbstractConfigBean2 configBean);

    void verifyConfigFileParam(AbstractSetupPage setupPage);
}
