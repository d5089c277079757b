/*
 * Global issue-type mapping page that edits available, defect and requirement issue types plus
 * sub-requirement options in one form. Setters collect the submitted values: defect ids go to
 * defectIssueTypesListVars, while requirement ids and sub-requirement options go to a
 * RequirementCoverageConfigHelper that also saves them. doDefault fills every list from the global
 * context for display. doSave writes the global defect ids and the helper's settings, then
 * redirects back to doDefault.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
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
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.webwork.preferences.issuetypemapping.DefectMappingConfig;
import com.soldara.raven.webwork.preferences.issuetypemapping.IssueTypeContext;
import com.soldara.raven.webwork.preferences.issuetypemapping.RequirementMappingConfig;
import com.soldara.raven.webwork.preferences.issuetypemapping.helper.RequirementCoverageConfigHelper;
import com.soldara.raven.webwork.preferences.issuetypemapping.velocity.IssueTypeListVars;
import com.soldara.raven.webwork.preferences.issuetypemapping.velocity.RequirementCoverageVars;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayGlobalIssueTypeMappingConfigurationAction extends XrayBaseMappingConfigurationAction implements DefectMappingConfig, RequirementMappingConfig {

    private static final Logger LOG = LoggerFactory.getLogger(XrayGlobalIssueTypeMappingConfigurationAction.class);
    // Receives an analytics event on each save attempt.
    private final XrayEventPublisherService publisherService;

    //------------------------------------ Variables used in UI -----------------------------------------------------
    private IssueTypeListVars defectIssueTypesListVars;
    // Owns the requirement list vars and sub-requirement settings. Its setters, loaders, getters
    // and save all go through this one instance, so it carries the submitted values from the
    // setters to doSave.
    private final RequirementCoverageConfigHelper requirementCoverageConfigHelper;

    public XrayGlobalIssueTypeMappingConfigurationAction(
            final IssueTypeManager issueTypeManager,
            final IssueTypeMappingManager issueTypeMappingManager,
            final IssueTypeSchemeManager issueTypeSchemeManager,
            final IssueLinkTypeManager issueLinkTypeManager,
            final ReindexMessageManager reindexMessageManager,
            final RavenConfigurationService configService,
            final CachedRequirementCoverageService requirementCoverageService,
            final XrayEventPublisherService publisherService,
            final BeamerCacheService beamerCacheService,
            final RavenConfiguration ravenConfig,
            final CacheRegistry cacheRegistry,
            final I18nResolver i18n,
            final IssueLinkDAO issueLinkDao,
            final PermissionService permissionService) {
        super(issueTypeMappingManager, issueTypeSchemeManager, issueTypeManager, reindexMessageManager,
                configService, beamerCacheService, ravenConfig, cacheRegistry, i18n, permissionService);
        requirementCoverageConfigHelper = new RequirementCoverageConfigHelper(
                issueLinkTypeManager,
                requirementCoverageService,
                issueLinkDao,
                reindexMessageManager,
                cacheRegistry,
                issueTypeSchemeManager,
                issueTypeManager,
                issueTypeMappingManager,
                getProjectManager(),
                ravenConfig,
                configService
        );
        this.publisherService = publisherService;
        this.defectIssueTypesListVars = new IssueTypeListVars();
    }

    @Override
    @RequiresXsrfCheck
    public String doSave() {
        // Published before the emptiness check, so a rejected save is still counted as an event.
        publisherService.publish(AnalyticsEventType.CONFIGURATION_ISSUE_TYPE_MAPPING_SAVED);
        // Rejects the form only when all three id strings are null or empty. For example,
        // available '', requirement '' and defects '10001' passes and goes on to save.
        boolean allFieldsEmpty = StringUtils.isEmpty(availableIssueTypesListVars.getIdsToSave()) && StringUtils.isEmpty(requirementCoverageConfigHelper.getRequirementIssueTypeListVars().getIdsToSave()) &&
                StringUtils.isEmpty(defectIssueTypesListVars.getIdsToSave());
        if (allFieldsEmpty) return ERROR;
        boolean needsReindex = false;
        try {
            // Both saves below use this one global context.
            final ActiveContext activeContext = ActiveContext.globalContext();
            // Defect ids are written before the requirement settings; an exception from either
            // lands in the catch below.
            configService.saveDefectIssueTypeIds(activeContext, defectIssueTypesListVars.getIdsToSave());
            requirementCoverageConfigHelper.save(activeContext);
            // Flags feedback for the next page; after the redirect, doDefault asks the same helper
            // via shouldDismissFeedbackMessage.
            messageDismissalHelper.requireFeedbackMessage();
            this.success = true;
        } catch (Exception e) {
            LOG.error("Error saving issue type mappings", e);
            addErrorMessage(i18n.getText("issue-type-mapping-configuration.error.saving-mapping", e.getMessage()));
            return ERROR;
        }

        // Redirects to the default view instead of rendering here, for example
        // /secure/admin/views/XrayIssueTypeMappingConfiguration!default.jspa?saveSuccess=true&needsReindex=false.
        return getRedirect("/secure/admin/views/" + getActionAlias() + "!default.jspa?saveSuccess=true&needsReindex=" + needsReindex);
    }

    @Override
    @ActionSecurityCheck
    public String doDefault() throws Exception {
        // Loads every section from the global context: available types, defects, requirements,
        // then sub-requirement options, and only then reads the feedback flag.
        initAvailableIssueTypes(ActiveContext.globalContext());
        initMappedDefectIssueTypes();
        initMappedRequirementIssueTypes();
        initSubRequirementSection();
        dismissFeedback = messageDismissalHelper.shouldDismissFeedbackMessage();
        return SUCCESS;
    }

    @ActionSecurityCheck
    public String doExecute() throws Exception {
        // A plain execute renders the same page as the default view.
        return doDefault();
    }

    @Override
    public String getActionAlias() {
        // Also used as the path segment in the save redirect.
        return "XrayIssueTypeMappingConfiguration";
    }

    @Override
    public ActiveContext.ConfigurationScope getCurrentContext() {
        return ActiveContext.ConfigurationScope.GLOBAL;
    }

    @Override
    public IssueTypeContext getIssueTypeContext() {
        // Covers every section, while the project action covers only defects.
        return IssueTypeContext.ALL;
    }

    @Override
    public void initMappedRequirementIssueTypes() {
        // Both requirement loaders are fixed to the global context.
        requirementCoverageConfigHelper.initMappedRequirementIssueTypes(ActiveContext.globalContext());
    }

    @Override
    public void initSubRequirementSection() {
        requirementCoverageConfigHelper.initSubRequirementSection(ActiveContext.globalContext());
    }

    @Override
    public void initMappedDefectIssueTypes() {
        // Fills the defect list from the global context; the ids to save arrive separately through
        // setDefectIssueTypeIds.
        defectIssueTypesListVars.setTypesToRender(issueTypeListInitializer.initDefectIssueTypeMappingVars(ActiveContext.globalContext()));
    }

    @Override
    public void setRequirementIssueTypeIds(final String ids) {
        // These setters only forward to the helper, which doSave later asks to save.
        requirementCoverageConfigHelper.setRequirementIssueTypeIds(ids);
    }

    @Override
    public void setSubRequirementsLinkDirection(final String direction) {
        requirementCoverageConfigHelper.setSubRequirementsLinkDirection(direction);
    }

    @Override
    public void setSubRequirementsLinkType(final String linkType) {
        requirementCoverageConfigHelper.setSubRequirementsLinkType(linkType);
    }

    @Override
    public void setSubRequirementsAsIssueSubTasksEnabledOption(final String enabledOption) {
        requirementCoverageConfigHelper.setSubRequirementsAsIssueSubTasksEnabledOption(enabledOption);
    }

    @Override
    public void setEpicStoryRelationOption(final String epicStoryOption) {
        requirementCoverageConfigHelper.setEpicStoryRelationOption(epicStoryOption);
    }

    @Override
    public void setDefectIssueTypeIds(final String ids) {
        defectIssueTypesListVars.setIdsToSave(ids);
    }

    //------------------------------------- Getters & Setters ---------------------------------------------------------

    public RequirementCoverageVars getRequirementCoverageVars() {
        // Exposes the helper's view state to the page.
        return requirementCoverageConfigHelper.getRequirementCoverageVars();
    }

    public IssueTypeListVars getDefectIssueTypesListVars() {
        return defectIssueTypesListVars;
    }
}
