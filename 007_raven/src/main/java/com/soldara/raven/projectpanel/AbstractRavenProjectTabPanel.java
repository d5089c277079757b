/*
 * Supplies the template parameters that the Raven project tab panels share. Each subclass calls
 * createVelocityParams here first and then adds its own keys to the returned map. The base adds
 * the browsed project's key and a flag that tells whether the running Jira build is older than
 * 6.0. It adds an error message bean only when the license check fails, and it keeps its injected
 * services for subclasses.
 */
package com.soldara.raven.projectpanel;

import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.system.VersionNumber;
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Map;

public abstract class AbstractRavenProjectTabPanel extends AbstractProjectTabPanel {

    /**
     * These are protected so subclasses can pass them straight into the display condition they
     * build in showPanel; the license service and i18n helper stay private, and the i18n helper is
     * reachable through getI18n.
     */
    protected final JiraAuthenticationContext authCtx;
    protected final ProjectManager projectManager;
    protected final RavenConfiguration configuration;
    protected final RavenIssueTypeService issueTypeService;
    private final LicenseService licenseService;
    private final I18nHelper i18n;

    public AbstractRavenProjectTabPanel(JiraAuthenticationContext authCtx, ProjectManager projectManager, RavenIssueTypeService issueTypeService, RavenConfiguration configuration, LicenseService licenseService, I18nHelper i18n) {
        this.authCtx = authCtx;
        this.projectManager = projectManager;
        this.issueTypeService = issueTypeService;
        this.configuration = configuration;
        this.licenseService = licenseService;
        this.i18n = i18n;
    }

	@Override
    protected Map<String, Object> createVelocityParams(BrowseContext browseContext){
        Map<String, Object> params = super.createVelocityParams(browseContext);

        params.put("projectKey", browseContext.getProject().getKey());

        // The build version string is compared with 6.0, so a build reporting 5.2.8 gives true and
        // one reporting 6.1 gives false.
        String version = new BuildUtilsInfoImpl().getVersion();
        params.put("requiresExperimentalDropdown2", new VersionNumber(version).isLessThan(new VersionNumber("6.0")));

        // A valid license adds no error key, so the template receives error only when the check
        // fails; the bean pairs a translated label with the status's own message.
        LicenseStatus licenseStatus = licenseService.getLicenseStatus();
        if (!licenseStatus.isValid()){
            params.put("error", new MessageBean(i18n.getText("raven-license.error.label"), licenseStatus.getMessage()));
        }

        return params;
    }

    public RavenConfiguration getConfiguration() {
        return configuration;
    }

    public RavenIssueTypeService getIssueTypeService() {
        return issueTypeService;
    }

    public I18nHelper getI18n() {
        return i18n;
    }

}
