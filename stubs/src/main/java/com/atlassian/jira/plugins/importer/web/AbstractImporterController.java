// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.web).
package com.atlassian.jira.plugins.importer.web;

import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.imports.importer.ImportDataBean;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import webwork.action.ActionContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractImporterController implements ImporterController
{
    private static final Map<String, AbstractImporterController> CONTROLLERS = new ConcurrentHashMap<>();

    private final JiraDataImporter importer;
    private final String importProcessBeanSessionAttribute;
    private final String id;

    public AbstractImporterController(JiraDataImporter importer, String importProcessBeanSessionAttribute, String id)
    {
        this.importer = importer;
        this.importProcessBeanSessionAttribute = importProcessBeanSessionAttribute;
        this.id = id;
    }

    /**
     * Makes the controller the one of the importer module of the complete key, as the host's importer plug-in does
     * when it loads an {@code external-system-importer} module.
     */
    public static void register(String externalSystem, AbstractImporterController controller)
    {
        CONTROLLERS.put(externalSystem, controller);
    }

    /** The controller of the importer module of the complete key (the pages' externalSystem), or null. */
    public static AbstractImporterController getController(String externalSystem)
    {
        return externalSystem == null ? null : CONTROLLERS.get(externalSystem);
    }

    public String getId()
    {
        return id;
    }

    @Override
    public abstract boolean createImportProcessBean(AbstractSetupPage setupPage);

    public abstract ImportDataBean createDataBean() throws Exception;

    @Override
    public JiraDataImporter getImporter()
    {
        return importer;
    }

    public boolean isUsingConfiguration()
    {
        return true;
    }

    @Override
    public String getProgressPageName()
    {
        return "ImporterLogsPage!import.jspa";
    }

    @Override
    public ImportProcessBean getImportProcessBeanFromSession()
    {
        return (ImportProcessBean) ActionContext.getRequest().getSession().getAttribute(importProcessBeanSessionAttribute);
    }

    public void storeImportProcessBeanInSession(ImportProcessBean importProcessBean)
    {
        ActionContext.getRequest().getSession().setAttribute(importProcessBeanSessionAttribute, importProcessBean);
    }
}
