// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.web).
package com.atlassian.jira.plugins.importer.web;

import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean2;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;

import javax.servlet.http.Cookie;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public abstract class ImporterProcessSupport extends JiraWebActionSupport
{
    private static final String XSRF_TOKEN_COOKIE = "atlassian.xsrf.token";

    protected final UsageTrackingService usageTrackingService;
    protected final WebInterfaceManager webInterfaceManager;
    protected final PluginAccessor pluginAccessor;
    private String externalSystem;
    private boolean previousClicked;

    public ImporterProcessSupport(UsageTrackingService usageTrackingService, WebInterfaceManager webInterfaceManager, PluginAccessor pluginAccessor)
    {
        this.usageTrackingService = usageTrackingService;
        this.webInterfaceManager = webInterfaceManager;
        this.pluginAccessor = pluginAccessor;
    }

    public ImporterProcessSupport(UsageTrackingService usageTrackingService, PluginAccessor pluginAccessor)
    {
        this(usageTrackingService, null, pluginAccessor);
    }

    public String getExternalSystem()
    {
        return externalSystem;
    }

    public void setExternalSystem(String externalSystem)
    {
        this.externalSystem = externalSystem;
    }

    public String getTitle()
    {
        return externalSystem;
    }

    public boolean isAdministrator()
    {
        return getLoggedInUser() != null && getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser());
    }

    public ImporterController getController()
    {
        return AbstractImporterController.getController(externalSystem);
    }

    public AbstractImporterController getController2()
    {
        return AbstractImporterController.getController(externalSystem);
    }

    public boolean isPreviousClicked()
    {
        return previousClicked;
    }

    public void setPreviousBtn(String value)
    {
        this.previousClicked = value != null;
    }

    /**
     * Moves the wizard on as the host does: to the previous of the controller's steps when Previous was clicked, else
     * to the next one, after the last to the controller's progress page; each with the importer's externalSystem.
     */
    @Override
    protected String doExecute() throws Exception
    {
        ImporterController controller = getController();
        if (controller == null)
        {
            return "restartimporterneeded";
        }
        List<String> steps = controller.getSteps();
        int step = steps.indexOf(getClass().getSimpleName()) + (previousClicked ? -1 : 1);
        String page = step < steps.size() ? steps.get(Math.max(step, 0)) + "!default.jspa" : controller.getProgressPageName();
        return getRedirect(page + (page.contains("?") ? "&" : "?") + "externalSystem="
                + URLEncoder.encode(externalSystem, StandardCharsets.UTF_8.name()));
    }

    public int getTotalSteps()
    {
        ImporterController controller = getController();
        return controller == null ? 0 : controller.getSteps().size();
    }

    public int getCurrentStep()
    {
        ImporterController controller = getController();
        return controller == null ? 0 : controller.getSteps().indexOf(getClass().getSimpleName()) + 1;
    }

    public String getImporterBaseUrlWithSlash()
    {
        return getHttpRequest().getContextPath() + "/secure/admin/";
    }

    public String getXsrfToken()
    {
        Cookie[] cookies = getHttpRequest().getCookies();
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                if (XSRF_TOKEN_COOKIE.equals(cookie.getName()))
                {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public String getFormTitle()
    {
        return null;
    }

    public String getFormDescription()
    {
        return null;
    }

    public Iterable<String> getRequiredResources()
    {
        return Collections.emptyList();
    }

    protected boolean canSeePage()
    {
        return isAdministrator();
    }

    public abstract static class Database extends ImporterProcessSupport
    {
        public Database(UsageTrackingService usageTrackingService, WebInterfaceManager webInterfaceManager, PluginAccessor pluginAccessor)
        {
            super(usageTrackingService, webInterfaceManager, pluginAccessor);
        }

        public Database(UsageTrackingService usageTrackingService, PluginAccessor pluginAccessor)
        {
            super(usageTrackingService, pluginAccessor);
        }

        public AbstractConfigBean2 getConfigBean()
        {
            ImportProcessBean bean = getController() == null ? null : getController().getImportProcessBeanFromSession();
            return bean == null ? null : (AbstractConfigBean2) bean.getConfigBean();
        }
    }
}
