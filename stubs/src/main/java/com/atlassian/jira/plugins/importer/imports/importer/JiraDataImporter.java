// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.importer).
package com.atlassian.jira.plugins.importer.imports.importer;

/**
 * Runs an import from a data bean.
 */
public interface JiraDataImporter
{
    ImportDataBean getDataBean();

    boolean isRunning();
}
