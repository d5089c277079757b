/*
 * Serves a Jira admin page that shows and stores one URL setting held by
 * RavenConfigurationService. doDefault, which doExecute also calls, loads the stored URL into
 * designWiseUrlInstance, but only when the enterprise check passes; otherwise it reports an error.
 * doSave uses the same field, filled from the submitted form through its setter before the action
 * runs. It validates the value, stores it, and redirects back to the page with a saveSuccess query
 * parameter that carries the outcome.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.UrlValidator;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.service.enterprise.EnterpriseService;

import org.apache.commons.lang.StringUtils;

@SupportedMethods(value = { RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE })
public class XrayEnterpriseConfigurationAction extends JiraWebActionSupport {

    private String designWiseUrlInstance;

    private boolean success;

    private final RavenConfigurationService configService;

    private final EnterpriseService enterpriseService;

    private final I18nHelper i18n;

    private final BeamerCacheService beamerCacheService;

    public XrayEnterpriseConfigurationAction(RavenConfigurationService configService, EnterpriseService enterpriseService, I18nHelper i18n,
            BeamerCacheService beamerCacheService) {
        this.configService = configService;
        this.enterpriseService = enterpriseService;
        this.i18n = i18n;
        this.beamerCacheService = beamerCacheService;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() {
        // When the enterprise check fails, nothing is loaded: designWiseUrlInstance stays as it
        // was and the view is rendered as ERROR with the localized message.
        if (!enterpriseService.isXrayEnterprise()) {
            addErrorMessage(i18n.getText("raven-admin-config.enterprise.url-not-found"));
            return ERROR;
        } else {
            designWiseUrlInstance = configService.getDesignWiseUrl();
            return SUCCESS;
        }
    }

    @RequiresXsrfCheck
    public String doSave() throws Exception {
        String methodReturn;
        // Validation runs only for a non-empty value, so an empty or null URL skips the check and
        // goes straight to saveDesignWiseUrl as is; a value such as "not a url" fails and nothing
        // is stored.
        if (!StringUtils.isEmpty(designWiseUrlInstance) && !UrlValidator.isValid(designWiseUrlInstance)) {
            success = false;
            // The caller sees the result through the saveSuccess=error parameter of the redirected
            // request, because a redirect starts a fresh page load.
            methodReturn = getRedirect("/secure/admin/views/XrayEnterpriseConfiguration.jspa?saveSuccess=error");
        } else {
            configService.saveDesignWiseUrl(designWiseUrlInstance);
            success = true;
            methodReturn = getRedirect("/secure/admin/views/XrayEnterpriseConfiguration.jspa?saveSuccess=valid");
        }
        return methodReturn;
    }

    @Override
    @RuntimeMethodFlag
    protected String doExecute() throws Exception {
        // Routing the plain execute path through doDefault means a GET without a command gets the
        // same enterprise gate and loading as the default view.
        return doDefault();
    }

    public String getDesignWiseUrlInstance() {
        return designWiseUrlInstance;
    }

    public void setDesignWiseUrlInstance(String designWiseUrlInstance) {
        this.designWiseUrlInstance = designWiseUrlInstance;
    }

    public RavenConfigurationService getConfigService() {
        return this.configService;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    // Supplies the view with the cached Beamer settings keyed to the enterprise admin page.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Xray_Enterprise);
    }
}
