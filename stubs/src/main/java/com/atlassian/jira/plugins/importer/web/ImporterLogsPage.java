// Stand-in for the Jira Importers plug-in's progress page (com.atlassian.jira.plugins.importer.web).
package com.atlassian.jira.plugins.importer.web;

import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.startup.InMemoryJiraDataImporter;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;

/**
 * The page an importer's wizard ends on ({@code ImporterLogsPage!import.jspa?externalSystem=...}): it hands the data
 * bean of the importer's controller to the host's importer engine, runs the import as the user in the request and
 * shows the engine's report; a controller that gives no data bean is shown with its refusal.
 */
public class ImporterLogsPage extends ImporterProcessSupport
{
    private InMemoryJiraDataImporter.Report report;

    public ImporterLogsPage(UsageTrackingService usageTrackingService, WebInterfaceManager webInterfaceManager, PluginAccessor pluginAccessor)
    {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);
    }

    public String doImport()
    {
        AbstractImporterController controller = getController2();
        if (controller == null)
        {
            addErrorMessage("No importer " + getExternalSystem() + ": start the import again from its first page");
            return ERROR;
        }
        InMemoryJiraDataImporter importer = (InMemoryJiraDataImporter) controller.getImporter();
        try
        {
            importer.setDataBean(controller.createDataBean());
        }
        catch (Exception refused)
        {
            addErrorMessage(String.valueOf(refused.getMessage()));
            return ERROR;
        }
        report = importer.doImport(getLoggedInUser());
        return SUCCESS;
    }

    public InMemoryJiraDataImporter.Report getReport()
    {
        return report;
    }
}
