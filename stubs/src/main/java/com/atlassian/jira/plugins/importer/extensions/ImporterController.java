// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.extensions).
package com.atlassian.jira.plugins.importer.extensions;

import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;

import java.util.List;

/**
 * Drives the pages of one importer.
 */
public interface ImporterController
{
    boolean createImportProcessBean(AbstractSetupPage setupPage);

    ImportProcessBean getImportProcessBeanFromSession();

    JiraDataImporter getImporter();

    List<String> getSteps();

    List<String> getStepNameKeys();

    String getProgressPageName();
}
