/*
 * Jira web action that configures one project through the mapping manager. doSave reads the
 * project key from the addXrayIssueTypes parameter and resolves it to a project. It then calls
 * configureProject and redirects to the referring page with an XrayTypeAdded flag.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.service.XrayProjectMappingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class TestProjectsConfigurationAction extends JiraWebActionSupport
{
    private static final Logger LOG = LoggerFactory.getLogger(TestProjectsConfigurationAction.class);

    private final XrayProjectMappingManager rpmm;
    private final I18nResolver i18n;

    // Stays null when the addXrayIssueTypes parameter is absent.
    private String project = null;


    public TestProjectsConfigurationAction(final I18nResolver i18n, final XrayProjectMappingManager rpmm)
    {
        this.i18n = i18n;
        this.rpmm = rpmm;
    }

    @RequiresXsrfCheck
    public String doSave()
    {
        if (null != request.getParameter("addXrayIssueTypes"))
        {
            this.project = request.getParameter("addXrayIssueTypes");
        }

        // An unknown key redirects with XrayTypeAdded=false and never calls the manager.
        Project projectObjByKey = getProjectManager().getProjectObjByKey(this.project);
        if (projectObjByKey == null)
        {
            return redirectToCaller("?XrayTypeAdded=false");
        }
        try
        {
            this.rpmm.configureProject(projectObjByKey);

        }
        catch (Exception e)
        {
            // On failure it returns the "error" result with the message attached, instead of
            // redirecting to the caller.
            LOG.error("Error saving test requirement project mappings", e);
            addErrorMessage(i18n.getText("raven-admin-config.project.xray-test-project.error.saving-mapping", e.getMessage()));
            return "error";
        }

        return redirectToCaller("?XrayTypeAdded=true");
    }

    // Removes the query string from the referer so earlier flags are not repeated, and falls back
    // to "/" when there is no referer.
    private String getCleanSourceUrl()
    {
        String referer = request.getHeader("referer");
        if (referer == null)
        {
            return "/";
        }

        return referer.split("\\?")[0];
    }
    // The flags are appended to the cleaned referer, for example "/browse/ABC" plus
    // "?XrayTypeAdded=true".
    private String redirectToCaller(String queryParams)
    {
        String referer = getCleanSourceUrl();

        return getRedirect(referer + queryParams);
    }

    @RuntimeMethodFlag
    @Override
    protected String doExecute() throws Exception
    {
        return doDefault();
    }
}
