/*
 * Checks through EnterpriseService whether enterprise mode is on. If it is, the action redirects
 * to the URL returned by the configuration service's getDesignWiseUrl. Otherwise it returns the
 * error result with a message.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.service.enterprise.EnterpriseService;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class XrayDesignWiseAction extends JiraWebActionSupport
{
	private final RavenConfigurationService configService;
	private final EnterpriseService enterpriseService;
    private final I18nHelper i18n;

    public XrayDesignWiseAction(final EnterpriseService enterpriseService,
            					final I18nHelper i18n,
            					final RavenConfigurationService configService)
    {
    	this.enterpriseService = enterpriseService;
    	this.configService = configService;
        this.i18n = i18n;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault()
    {
    	// Without enterprise mode no URL is read and no redirect is made; only the error message
    	// and the "error" result remain.
    	if (!this.enterpriseService.isXrayEnterprise())
		{
    		addErrorMessage(i18n.getText("raven-admin-config.enterprise.url-not-found"));
            return "error";
		}

    	// The URL is read from the configuration service on each request, so a changed setting
    	// applies at once.
    	return forceRedirect(this.configService.getDesignWiseUrl());
    }

    // Sends the execute path through doDefault, so the enterprise check applies there as well.
    @RuntimeMethodFlag
    @Override
    protected String doExecute() throws Exception
    {
        return doDefault();
    }
}
