/*
 * Per-project defect issue-type mapping page with an on/off switch for project-level settings. The
 * project comes from a key read from the 'project' request parameter at construction, and every
 * entry point resolves it and checks login and project admin rights first. doDefault loads the
 * available and defect types for that project, and doSave writes the defect ids only when the
 * project setting is on. doEnable and doDisable flip that setting, and each write ends with a
 * redirect back to doDefault carrying the project key and a feedback flag.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.raven.ActionSecurityCheck;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.cache.CacheRegistry;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.webwork.FeedbackParams;
import com.soldara.raven.webwork.ProjectSettingEnabler;
import com.soldara.raven.webwork.XrayBaseMiscConfigurationAction;
import com.soldara.raven.webwork.preferences.issuetypemapping.DefectMappingConfig;
import com.soldara.raven.webwork.preferences.issuetypemapping.IssueTypeContext;
import com.soldara.raven.webwork.preferences.issuetypemapping.velocity.IssueTypeListVars;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayProjectDefectMappingConfigurationAction extends XrayBaseMappingConfigurationAction implements ProjectSettingEnabler, DefectMappingConfig {

    private static final Logger LOG = LoggerFactory.getLogger(XrayProjectDefectMappingConfigurationAction.class);

    //------------------------------------ Variables used in UI -----------------------------------------------------
    private IssueTypeListVars defectIssueTypesListVars;
    // Read from the 'project' request parameter in the constructor and replaceable through
    // setProjectKey; getProject needs it to be non-null.
    private String projectKey;
    // Filled in doDefault from the stored config so the page can show the switch state; doSave
    // checks the config directly, not this field.
    private boolean projectSettingEnabled;

    public XrayProjectDefectMappingConfigurationAction(
            final IssueTypeMappingManager issueTypeMappingManager,
            final ReindexMessageManager reindexMessageManager,
            final RavenConfigurationService configService,
            final BeamerCacheService beamerCacheService,
            final RavenConfiguration ravenConfig,
            final CacheRegistry cacheRegistry,
            final I18nResolver i18n,
            final IssueTypeSchemeManager issueTypeSchemeManager,
            final IssueTypeManager issueTypeManager,
            final PermissionService permissionService) {
        super(issueTypeMappingManager, issueTypeSchemeManager, issueTypeManager, reindexMessageManager, configService,
                beamerCacheService, ravenConfig, cacheRegistry, i18n, permissionService);
        this.projectKey = getHttpRequest().getParameter("project");
        this.defectIssueTypesListVars = new IssueTypeListVars();
    }

    @Override
    @RequiresXsrfCheck
    public String doSave() {
        // Gates run in order: login and admin, then project setting enabled, then non-empty input.
        // The first one that fails decides the result.
        final Optional<String> optional = checkLoggedInAdmin(getProject());
        if (optional.isPresent()) return optional.get();

        // When project-level settings are off, saving returns ERROR without adding a message.
        if (!ravenConfig.isProjectSettingEnabled(getProjectId()))
            return ERROR;

        // Fails only when both the available and defect id strings are null or empty; available ''
        // with defects '10002' proceeds.
        boolean allFieldsEmpty = StringUtils.isEmpty(availableIssueTypesListVars.getIdsToSave()) &&
                StringUtils.isEmpty(defectIssueTypesListVars.getIdsToSave());
        if (allFieldsEmpty) return ERROR;
        boolean reindexNeeded = false;
        try {
            // The OR keeps a true flag once set; here it equals the save call's boolean result.
            reindexNeeded = reindexNeeded |
                    configService.saveDefectIssueTypeIds(ActiveContext.projectContext(getProjectId()), defectIssueTypesListVars.getIdsToSave());
            // Only when the save reports a reindex is needed: a reindex message is queued for the
            // current user and the 'config_changed' cache entry is invalidated.
            if (reindexNeeded) {
                reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");
                cacheRegistry.invalidate("config_changed");
            }
            messageDismissalHelper.requireFeedbackMessage();
            this.success = true;
        } catch (Exception e) {
            LOG.error("Error saving issue type mappings", e);
            addErrorMessage(i18n.getText("issue-type-mapping-configuration.error.saving-mapping", e.getMessage()));
            return ERROR;
        }

        // For key ABC with reindexNeeded true:
        // /secure/project/XrayProjectDefectMappingConfiguration!default.jspa?project=ABC&, then
        // the SAVE_SUCCESS key =true, then &needsReindex=true.
        return getRedirect("/secure/project/" + getActionAlias() + "!default.jspa?project=" + projectKey + "&"
                + XrayBaseMiscConfigurationAction.FEEDBACK_PARAM.SAVE_SUCCESS.getKey() + "=true&needsReindex=" + reindexNeeded);
    }

    @Override
    @ActionSecurityCheck
    public String doDefault() throws Exception {
        final Optional<String> optional = checkLoggedInAdmin(getProject());
        if (optional.isPresent()) return optional.get();

        // Used for the available list and the switch state; initMappedDefectIssueTypes resolves
        // the project again on its own.
        final long projectId = getProjectId();
        initAvailableIssueTypes(ActiveContext.projectContext(projectId));
        initMappedDefectIssueTypes();
        setProjectSettingEnabled(ravenConfig.isProjectSettingEnabled(projectId));
        dismissFeedback = messageDismissalHelper.shouldDismissFeedbackMessage();
        return SUCCESS;
    }

    @ActionSecurityCheck
    public String doExecute() throws Exception {
        return doDefault();
    }

    @Override
    public String getActionAlias() {
        return "XrayProjectDefectMappingConfiguration";
    }

    @Override
    public ActiveContext.ConfigurationScope getCurrentContext() {
        return ActiveContext.ConfigurationScope.PROJECT;
    }

    @Override
    public IssueTypeContext getIssueTypeContext() {
        return IssueTypeContext.DEFECT;
    }

    @Override
    public void initMappedDefectIssueTypes() {
        // Context built from this request's project.
        defectIssueTypesListVars.setTypesToRender(issueTypeListInitializer.initDefectIssueTypeMappingVars(ActiveContext.projectContext(getProjectId())));
    }

    @Override
    public void setDefectIssueTypeIds(final String ids) {
        defectIssueTypesListVars.setIdsToSave(ids);
    }

    @Override
    @ActionSecurityCheck
    @RequiresXsrfCheck
    public String doEnable() {
        final Optional<String> optional = checkLoggedInAdmin(getProject());
        if (optional.isPresent()) return optional.get();

        // The returned boolean picks the redirect flag: SHOW_TOGGLE_ON_SUCCESS when true,
        // SHOW_TOGGLE_ON_ERROR when false.
        final boolean isRavenEnabledSuccessfully = ravenConfig.setProjectSettingEnabled(getProjectId(), true);
        messageDismissalHelper.requireFeedbackMessage();
        final String toggleFeedbackParam = isRavenEnabledSuccessfully ? FeedbackParams.SHOW_TOGGLE_ON_SUCCESS.getKey() + "=true" :
                FeedbackParams.SHOW_TOGGLE_ON_ERROR.getKey() + "=true";
        return getRedirect("/secure/project/" + getActionAlias() + "!default.jspa?project=" + projectKey + "&" + toggleFeedbackParam);
    }


    @Override
    @ActionSecurityCheck
    @RequiresXsrfCheck
    public String doDisable() {
        final Optional<String> optional = checkLoggedInAdmin(getProject());
        if (optional.isPresent()) return optional.get();

        // The redirect always carries SHOW_TOGGLE_OFF_SUCCESS, whatever this call returns.
        ravenConfig.setProjectSettingEnabled(getProjectId(), false);
        messageDismissalHelper.requireFeedbackMessage();
        return getRedirect("/secure/project/" + getActionAlias() + "!default.jspa?project=" + projectKey + "&" + FeedbackParams.SHOW_TOGGLE_OFF_SUCCESS.getKey() + "=true");
    }

    @Override
    protected Optional<String> getNoPermissionMessage() {
        // Gives checkLoggedInAdmin a localized text to add when the user lacks project admin
        // rights.
        return Optional.of(i18n.getText("raven-project-defect-mapping.config.no-permissions"));
    }

    @Override
    public boolean isProjectSettingEnabled() {
        // Holds the value set by doDefault and does not re-read the config.
        return projectSettingEnabled;
    }

    @Override
    public void setProjectSettingEnabled(final boolean projectSettingEnabled) {
        this.projectSettingEnabled = projectSettingEnabled;
    }

    // Each call resolves the project again through getProject.
    private long getProjectId() {
        return getProject().getId();
    }

    // Throws IllegalStateException when the key is null or the project manager finds no project
    // for it, since Optional.map turns a null lookup into empty. Callers pass getProject() into
    // checkLoggedInAdmin, so a bad key fails before the login check runs.
    private Project getProject() {
        return Optional.ofNullable(getProjectKey())
                .map(getProjectManager()::getProjectObjByKey)
                .orElseThrow(() -> new IllegalStateException("No project selected"));
    }

    //------------------------------------- Getters & Setters ---------------------------------------------------------

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(final String projectKey) {
        this.projectKey = projectKey;
    }

    public IssueTypeListVars getDefectIssueTypesListVars() {
        return defectIssueTypesListVars;
    }
}
