/*
 * Serves a Jira project-administration page for requirement coverage and issue type mapping
 * settings. doDefault fills the view state, doEnable and doDisable switch one setting and redirect
 * back with a feedback query parameter, and doSave stores the form values. The form setters pass
 * their values to a RequirementCoverageConfigHelper, which keeps them until doSave. Every action
 * resolves the project from the project key (cached in a field after the first lookup) and first
 * runs checkLoggedInAdmin; when that returns a value, the value becomes the action result and the
 * normal work is skipped.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.soldara.raven.ActionSecurityCheck;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.cache.CacheRegistry;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.webwork.FeedbackParams;
import com.soldara.raven.webwork.ProjectSettingEnabler;
import com.soldara.raven.webwork.ServletMessageDismissalHelper;
import com.soldara.raven.webwork.preferences.issuetypemapping.IssueTypeContext;
import com.soldara.raven.webwork.preferences.issuetypemapping.RequirementMappingConfig;
import com.soldara.raven.webwork.preferences.issuetypemapping.helper.RequirementCoverageConfigHelper;
import com.soldara.raven.webwork.preferences.issuetypemapping.velocity.RequirementCoverageVars;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayProjectRequirementCoverageAction extends XrayBaseMappingConfigurationAction implements ProjectSettingEnabler, RequirementMappingConfig {

    private static final Logger logger = LoggerFactory.getLogger(XrayProjectRequirementCoverageAction.class);
    // One shared Gson instance turns the set of mapped project ids into the JSON string that the
    // mapping manager stores.
    private static final Gson GSON = new Gson();

    private final RequirementProjectMappingManager requirementProjectMappingManager;

    // Filled from the "project" request parameter in the constructor and changeable through
    // setProjectKey; it is reused unchanged in every redirect URL.
    private String projectKey;
    // Cache for getProject, so the key lookup runs at most once per action instance.
    private Project project;
    private boolean projectSettingEnabled;
    private boolean requirementCoverageEnabled;
    // Holds the form values passed in by the setters, and does the loading, saving and post-change
    // work for the requirement sections.
    private final RequirementCoverageConfigHelper requirementCoverageConfigHelper;

    public XrayProjectRequirementCoverageAction(IssueTypeMappingManager issueTypeMappingManager,
                                                RavenConfigurationService configService,
                                                RavenConfiguration ravenConfig,
                                                IssueTypeSchemeManager issueTypeSchemeManager,
                                                RequirementProjectMappingManager requirementProjectMappingManager,
                                                IssueLinkTypeManager issueLinkTypeManager,
                                                IssueTypeManager issueTypeManager,
                                                CachedRequirementCoverageService cachedRequirementCoverageService,
                                                ReindexMessageManager reindexMessageManager,
                                                BeamerCacheService beamerCacheService,
                                                I18nResolver i18n, CacheRegistry cacheRegistry,
                                                IssueLinkDAO issueLinkDAO, PermissionService permissionService) {
        super(issueTypeMappingManager, issueTypeSchemeManager, issueTypeManager, reindexMessageManager, configService, beamerCacheService, ravenConfig, cacheRegistry, i18n, permissionService);

        this.requirementProjectMappingManager = requirementProjectMappingManager;
        // The key is read at construction, so getProject works before any parameter setter has
        // run; if the parameter is missing, the key stays null and getProject throws.
        this.projectKey = getHttpRequest().getParameter("project");
        this.requirementCoverageConfigHelper = new RequirementCoverageConfigHelper(issueLinkTypeManager, cachedRequirementCoverageService, issueLinkDAO, reindexMessageManager, cacheRegistry, issueTypeSchemeManager, issueTypeManager, issueTypeMappingManager, this.getProjectManager(), ravenConfig, configService);

        // The dismissal helper is given every feedback key the redirects can add: all five local
        // enum keys plus the shared save-success key.
        messageDismissalHelper = new ServletMessageDismissalHelper(getHttpSession(), getHttpRequest(),
                Stream
                        .concat(Arrays.stream(RequirementCoverageFeedbackParams.values()).map(RequirementCoverageFeedbackParams::getKey),
                                Stream.of(FeedbackParams.SAVE_SUCCESS.getKey()))
                        .collect(Collectors.toList()));
    }

    @Override
    @ActionSecurityCheck
    public String doDefault() {
        // The getProject() argument is evaluated before the admin check runs, so a missing or
        // unknown project key throws IllegalStateException for every caller.
        return checkLoggedInAdmin(getProject()).orElseGet(() -> {
            Project project = getProject();
            setRequirementCoverageEnabled(requirementProjectMappingManager.isMappedProject(project));
            setProjectSettingEnabled(ravenConfig.isEnabledForProject(project.getId()));

            // All three init steps are scoped to this project's ActiveContext; the available issue
            // types are loaded first, then the mapped requirement types, then the sub-requirement
            // options.
            initAvailableIssueTypes(ActiveContext.forProject(project));
            initMappedRequirementIssueTypes();
            initSubRequirementSection();

            dismissFeedback = messageDismissalHelper.shouldDismissFeedbackMessage();

            return "success";
        });
    }

    @Override
    @ActionSecurityCheck
    @RequiresXsrfCheck
    public String doEnable() {
        return checkLoggedInAdmin(getProject()).orElseGet(() -> {
            boolean configEnabled;
            String feedbackMessageParam;
            Project project = getProject();
            long mappingProjectId = project.getId();
            // The match ignores case, so "Coverage" also selects this branch; any other value, or
            // no "setting" parameter at all, switches issue type mapping instead.
            if ("coverage".equalsIgnoreCase(getHttpRequest().getParameter("setting"))) {
                List<Project> projects = requirementProjectMappingManager.getMappedProjects();
                // Adds to the list returned by the manager in place. Because the ids are then
                // collected into a Set, enabling a project that is already mapped changes nothing:
                // ids 10 and 20 plus 10 still give {10, 20}.
                projects.add(project);

                Set<Long> projectIds = projects.stream().map(Project::getId).collect(Collectors.toSet());
                // The whole id set is written back as a JSON array such as [10,20], replacing the
                // stored list instead of appending to it.
                configEnabled = requirementProjectMappingManager.saveRequirementProjectIds(GSON.toJson(projectIds));

                // For coverage, the success key is added no matter what the save returned.
                feedbackMessageParam = RequirementCoverageFeedbackParams.SHOW_COVERAGE_ENABLE_SUCCESS.getKey() + '=' + true;
            } else {
                configEnabled = configService.updateIssueTypeMappingEnabled(mappingProjectId, true);

                // Only the issue type mapping branch picks between a success and an error key,
                // based on the boolean from the configuration service.
                feedbackMessageParam = (configEnabled ? RequirementCoverageFeedbackParams.SHOW_ENABLE_ISSUE_TYPE_MAPPING_SUCCESS :
                        RequirementCoverageFeedbackParams.SHOW_ENABLE_ISSUE_TYPE_MAPPING_ERROR).getKey() + '=' + true;
            }

            // The post-change hook runs only when the save reported success, so a failed save
            // triggers no follow-up work.
            if (configEnabled) {
                requirementCoverageConfigHelper.postRequirementConfigChanges();
            }
            messageDismissalHelper.requireFeedbackMessage();
            // For project key ABC, this gives
            // /secure/project/XrayProjectRequirementCoverageConfiguration!default.jspa?project=ABC&showEnableCoverageSuccess=true,
            // which doDefault then renders.
            return getRedirect("/secure/project/" + this.getActionAlias()+ "!default.jspa?project=" + projectKey + '&' + feedbackMessageParam);
        });
    }

    @Override
    @ActionSecurityCheck
    @RequiresXsrfCheck
    public String doDisable() {
        return checkLoggedInAdmin(getProject()).orElseGet(() -> {
            boolean configDisabled;
            String feedbackMessageParam;
            Project project = getProject();
            long mappingProjectId = project.getId();
            if ("coverage".equalsIgnoreCase(getHttpRequest().getParameter("setting"))) {
                List<Project> projects = requirementProjectMappingManager.getMappedProjects();
                // Removal depends on Project equality. If the project is not in the list, the same
                // ids are saved again and the success key is still added.
                projects.remove(project);

                Set<Long> projectIds = projects.stream().map(Project::getId).collect(Collectors.toSet());
                configDisabled = requirementProjectMappingManager.saveRequirementProjectIds(GSON.toJson(projectIds));

                feedbackMessageParam = RequirementCoverageFeedbackParams.SHOW_COVERAGE_DISABLE_SUCCESS.getKey() + '=' + true;
            } else {
                configDisabled = configService.updateIssueTypeMappingEnabled(mappingProjectId, false);

                // Unlike doEnable, the disable branch always adds the success key, even when
                // updateIssueTypeMappingEnabled returns false.
                feedbackMessageParam = RequirementCoverageFeedbackParams.SHOW_DISABLE_ISSUE_TYPE_MAPPING_SUCCESS.getKey() + '=' + true;
            }

            if (configDisabled) {
                requirementCoverageConfigHelper.postRequirementConfigChanges();
            }
            messageDismissalHelper.requireFeedbackMessage();
            return getRedirect("/secure/project/" + this.getActionAlias()+ "!default.jspa?project=" + projectKey + '&' + feedbackMessageParam);
        });
    }

    @Override
    @RequiresXsrfCheck
    public String doSave() {
        return checkLoggedInAdmin(getProject()).orElseGet(() -> {
            Project project = getProject();
            // Saving is refused with "error" when the project setting is off for this project,
            // before any form values are read.
            if(!ravenConfig.isEnabledForProject(project.getId())){
                return "error";
            }

            // The request is rejected only when both id lists are empty; one non-empty list is
            // enough to go on to the save.
            boolean availableIssueTypesEmpty = StringUtils.isEmpty(availableIssueTypesListVars.getIdsToSave());
            boolean requirementIssueTypesEmpty = StringUtils.isEmpty(requirementCoverageConfigHelper.getRequirementIssueTypeListVars().getIdsToSave());
            if (availableIssueTypesEmpty && requirementIssueTypesEmpty) {
                return "error";
            }

            // Any exception from the helper is logged and shown as an action error message, and
            // "error" is returned without a redirect, so the feedback message is not requested.
            try {
                ActiveContext scope = ActiveContext.forProject(project);
                requirementCoverageConfigHelper.save(scope);

                messageDismissalHelper.requireFeedbackMessage();
            } catch (Exception e) {
                logger.error("Error saving issue type mappings", e);
                addErrorMessage(i18n.getText("issue-type-mapping-configuration.error.saving-mapping", e.getMessage()));
                return "error";
            }
            // A successful save redirects back to doDefault with the shared SAVE_SUCCESS key set
            // to true.
            return getRedirect("/secure/project/" + this.getActionAlias() + "!default.jspa?project=" + projectKey + '&' + FeedbackParams.SAVE_SUCCESS.getKey() + '=' + true);
        });
    }

    @Override
    public String getActionAlias() {
        return "XrayProjectRequirementCoverageConfiguration";
    }

    @Override
    public ActiveContext.ConfigurationScope getCurrentContext() {
        return ActiveContext.ConfigurationScope.PROJECT;
    }

    @Override
    public IssueTypeContext getIssueTypeContext() {
        return IssueTypeContext.REQUIREMENT;
    }

    // The project is resolved lazily and cached, so later calls return the same Project without
    // looking it up again.
    @Nonnull
    private Project getProject() {
        if (project != null) {
            return project;
        }
        // A null key and a key the project manager cannot find both end up as an empty Optional
        // and throw "No project selected".
        project = Optional.ofNullable(getProjectKey())
                .map(getProjectManager()::getProjectObjByKey)
                .orElseThrow(() -> new IllegalStateException("No project selected"));

        return project;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public boolean isProjectSettingEnabled() {
        return projectSettingEnabled;
    }

    @Override
    public void setProjectSettingEnabled(boolean projectSettingEnabled) {
        this.projectSettingEnabled = projectSettingEnabled;
    }

    // Each init call builds a fresh project-scoped ActiveContext from the cached project.
    @Override
    public void initMappedRequirementIssueTypes() {
        requirementCoverageConfigHelper.initMappedRequirementIssueTypes(ActiveContext.forProject(getProject()));
    }

    @Override
    public void initSubRequirementSection() {
        requirementCoverageConfigHelper.initSubRequirementSection(ActiveContext.forProject(getProject()));
    }

    // The setters keep nothing in this action; each value goes straight to the helper, which holds
    // it for doSave.
    @Override
    public void setRequirementIssueTypeIds(final String requirementIssueTypeIds) {
        requirementCoverageConfigHelper.setRequirementIssueTypeIds(requirementIssueTypeIds);
    }

    @Override
    public void setSubRequirementsLinkDirection(String subRequirementsLinkDirection) {
        requirementCoverageConfigHelper.setSubRequirementsLinkDirection(subRequirementsLinkDirection);
    }

    @Override
    public void setSubRequirementsLinkType(String subRequirementsLinkType) {
        requirementCoverageConfigHelper.setSubRequirementsLinkType(subRequirementsLinkType);
    }

    @Override
    public void setSubRequirementsAsIssueSubTasksEnabledOption(String subRequirementsAsIssueSubTasksOption) {
        requirementCoverageConfigHelper.setSubRequirementsAsIssueSubTasksEnabledOption(subRequirementsAsIssueSubTasksOption);
    }

    @Override
    public void setEpicStoryRelationOption(String epicStoryRelationOption) {
        requirementCoverageConfigHelper.setEpicStoryRelationOption(epicStoryRelationOption);
    }

    public boolean isRequirementCoverageEnabled() {
        return requirementCoverageEnabled;
    }

    public void setRequirementCoverageEnabled(boolean requirementCoverageEnabled) {
        this.requirementCoverageEnabled = requirementCoverageEnabled;
    }

    // Gives the view the variables the helper prepared during the init calls in doDefault.
    public RequirementCoverageVars getRequirementCoverageVars() {
        return requirementCoverageConfigHelper.getRequirementCoverageVars();
    }

    @Override
    protected Optional<String> getNoPermissionMessage() {
        // Supplies the project-specific text shown when the permission check fails.
        return Optional.of(i18n.getText("raven-project-requirement-coverage.config.no-permissions"));
    }

    // Each constant's key becomes a query parameter name in the redirect URLs, and the constructor
    // registers all of them with the dismissal helper.
    private enum RequirementCoverageFeedbackParams {
        SHOW_COVERAGE_ENABLE_SUCCESS("showEnableCoverageSuccess"),
        SHOW_COVERAGE_DISABLE_SUCCESS("showDisableCoverageSuccess"),
        SHOW_ENABLE_ISSUE_TYPE_MAPPING_SUCCESS("showEnableIssueTypeMappingSuccess"),
        SHOW_ENABLE_ISSUE_TYPE_MAPPING_ERROR("showEnableIssueTypeMappingError"),
        SHOW_DISABLE_ISSUE_TYPE_MAPPING_SUCCESS("showDisableIssueTypeMappingSuccess");

        private final String key;

        RequirementCoverageFeedbackParams(String key) {
            this.key = key;
        }

        private String getKey() {
            return key;
        }
    }
}
