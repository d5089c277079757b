/*
 * Project tab panel for requirement coverage that decides whether the tab appears and builds the
 * Velocity parameters that render it. showPanel limits the tab to logged-in users in projects
 * listed in the configuration's enabled projects. createVelocityParams starts from the base
 * class's parameters and loads the user's saved panel preferences for the project, or builds
 * defaults. It then fills in missing report dates and turns stored identifiers (components,
 * statuses, test plan key, assignee name, saved filter id) into lists or objects for the template.
 * When the test plan, assignee or saved filter lookup finds nothing, its parameter is left out.
 */
package com.soldara.raven.projectpanel;

import org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.system.VersionNumber;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.user.UserBeanFactory;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.RequirementCoverageProjectPanelPreferences;
import com.soldara.raven.requirement.grouping.GroupingProvider;
import com.soldara.raven.rest.internal.SavedFilterResource;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementChartDataProvider;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.WorkflowStatusUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

public class RequirementCoverageProjectPanel extends AbstractRavenProjectTabPanel {
    private final RavenConfigurationService configurationService;
    private final GroupingProvider groupingProvider;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final RavenUserPreferences userPreferences;

    private final SearchRequestService searchRequestService;
    private final UserManager userManager;
    private final UserBeanFactory userBeanFactory;
    private final ResolutionManager resolutionManager;
    private final IssueManager issueManager;
    private final LabelManager labelManager;

    public RequirementCoverageProjectPanel(JiraAuthenticationContext authCtx
            , ProjectManager projMgr
            , RavenIssueTypeService ravenIssueTypeService
            , RavenConfigurationService configurationService
            , RavenConfiguration ravenConfiguration
            , LicenseService licenseService
            , I18nHelper i18nHelper
            , GroupingProvider groupingProvider
            , IssueTypeMappingManager issueTypeMappingManager
            , RavenUserPreferences userPreferences
            , UserBeanFactory userBeanFactory
            , UserManager userManager
            , SearchRequestService searchRequestService
            , ResolutionManager resolutionManager
            , final IssueManager issueManager
            , LabelManager labelManager) {
        // Shared dependencies go to the base class, which supplies the authCtx field and
        // getConfiguration used below. The remaining services are kept here.
        super(authCtx, projMgr, ravenIssueTypeService, ravenConfiguration, licenseService, i18nHelper);
        this.configurationService = configurationService;
        this.groupingProvider = groupingProvider;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.userPreferences = userPreferences;
        this.userBeanFactory = userBeanFactory;
        this.userManager = userManager;
        this.searchRequestService = searchRequestService;
        this.resolutionManager = resolutionManager;
        this.issueManager = issueManager;
        this.labelManager = labelManager;
    }

    /**
     * Compares the project's numeric id, as a string, against the configured enabled list. A null
     * or empty list means no project shows the panel.
     */
    private boolean isProjectEnabled(ApplicationUser user, Project project) {
        List<String> enabledProjects = configurationService.getEnabledProjects();
        if (enabledProjects != null && enabledProjects.size() > 0) {
            if (enabledProjects.contains(project.getId().toString())) {
                return true;
            }

        }

        return false;
    }

    @Override
    public boolean showPanel(BrowseContext context) {
        // The panel is never shown to anonymous users.
        if (context.getUser() == null) {
            return false;
        }

        return this.isProjectEnabled(this.authCtx.getLoggedInUser(),
                context.getProject());
    }

    @Override
    protected Map<String, Object> createVelocityParams(BrowseContext context) {
        final Map<String, Object> params = super.createVelocityParams(context);
        // adds all needed information for rendering tab content
        final int dailyReportDays = this.getConfiguration().getDailyReportDays();
        // Status choices come only from WorkflowStatusUtil for this project and the mapped issue
        // types, not from all statuses.
        final Set<Status> projectStatuses = WorkflowStatusUtil.getWorkflowStatusesForProjectAndIssueTypes(context.getProject(), this.issueTypeMappingManager.getMappedIssueTypes());
        Set<Resolution> resolutions = new HashSet<>(this.resolutionManager.getResolutions());
        final ApplicationUser requestUser = context.getUser();

        RequirementCoverageProjectPanelPreferences userPreferencesBean = userPreferences.getRequirementCoveragePreferences(requestUser, context.getProject());
        // in case of null object, we create a new one with default values
        if (userPreferencesBean == null) {
            // Defaults to the overall report, with the flatten and previous-version settings taken
            // from the global configuration.
            userPreferencesBean = new RequirementCoverageProjectPanelPreferences();
            userPreferencesBean.setSelectedReport("overall");
            userPreferencesBean.setFlattenRequirements(this.getConfiguration().isFlattenRequirements());
            userPreferencesBean.setIncludePreviousVersions(this.getConfiguration().isIncludePreviousVersions());
        }
        //we should have default values if they arent present on the preferences
        if (Objects.isNull(userPreferencesBean.getDailyReportFromDate())) {
            // The start date is dailyReportDays - 1 days before today, so the range counts today.
            // With 7 days, it starts six days back and covers seven days. Each end is filled on
            // its own, so a saved start date with no end date keeps its start.
            userPreferencesBean.setDailyReportFromDate(RequirementChartDataProvider.DATE_FORMAT.print(DateTime.now().minusDays(dailyReportDays - 1)));
        }
        if (Objects.isNull(userPreferencesBean.getDailyReportToDate())) {
            userPreferencesBean.setDailyReportToDate(RequirementChartDataProvider.DATE_FORMAT.print(DateTime.now()));
        }

        ArrayList<String> componentsList = null;
        if (userPreferencesBean.getComponents() != null) {
            // Components are stored as one comma-separated string; "10001,10002" becomes a
            // two-element list. Parts are not trimmed, and a null value leaves selectedComponents
            // null.
            String[] componentsList_unparsed = userPreferencesBean.getComponents().split(",");
            componentsList = Lists.newArrayList(componentsList_unparsed);
        }

        ArrayList<String> statusList = null;
        if (userPreferencesBean.getWorkflowStatusId() != null) {
            // Workflow status ids use the same comma-separated form. A null value leaves
            // selectedStatuses null.
            String[] statusList_unparsed = userPreferencesBean.getWorkflowStatusId().split(",");
            statusList = Lists.newArrayList(statusList_unparsed);
        }

        if (userPreferencesBean.getTestPlanKey() != null) {
            // A stored key that no longer resolves to an issue is ignored, so the template gets
            // neither testPlanIssue nor testPlanIcon.
            Issue testPlanIssue = this.issueManager.getIssueObject(userPreferencesBean.getTestPlanKey());
            if (testPlanIssue != null) {
                params.put("testPlanIssue", testPlanIssue);
                // The issue type's icon HTML is unescaped before it reaches the template.
                params.put("testPlanIcon", StringEscapeUtils.unescapeHtml(testPlanIssue.getIssueType().getIconUrlHtml()));
            }
        }

        CustomField testEnvironmentsField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        if (testEnvironmentsField != null) {
            // Environment choices are label suggestions for the Test Environments custom field,
            // requested for the current user. If the field is absent, environments is not set.
            Collection<String> testEnvironmentsSuggestions = this.labelManager.getSuggestedLabels(context.getUser(), null, testEnvironmentsField.getIdAsLong(), null);
            params.put("environments", testEnvironmentsSuggestions);
        }

        params.put("versions", context.getProject().getVersions());
        params.put("statuses", projectStatuses);
        params.put("resolutions", resolutions);
        params.put("nativeGroupingFields", this.groupingProvider.getNativeGroupingFields());
        params.put("customGroupingFields", this.groupingProvider.getCustomGroupingFields(context.getProject()));
        // Today's date uses the chart provider's format, the same one used for the stored report
        // dates.
        params.put("dailyReportToday", RequirementChartDataProvider.DATE_FORMAT.print(DateTime.now()));
        params.put("userPreferences", userPreferencesBean);
        params.put("selectedComponents", componentsList);
        params.put("selectedStatuses", statusList);

        final String jiraVersion = new BuildUtilsInfoImpl().getVersion();
        // True when the running Jira build's version is below 7.2.
        params.put("requiresExperimentalDialog2", new VersionNumber(jiraVersion).isLessThan(new VersionNumber("7.2")));

        if (Objects.nonNull(userPreferencesBean.getAssignee())) {
            // The assignee is stored by username. An unknown user is skipped; otherwise a user
            // bean is built from that user and the requesting user.
            ApplicationUser assigneeUserPref = userManager.getUserByName(userPreferencesBean.getAssignee());
            if (Objects.nonNull(assigneeUserPref)) {
                params.put("assigneeUserPref", userBeanFactory.createBean(assigneeUserPref, context.getUser()));
            }
        }

        if (Objects.nonNull(userPreferencesBean.getSavedFilterId())) {
            Long filterId = null;
            try {
                // A non-numeric stored id such as "abc" is swallowed and leaves filterId null, so
                // no filter lookup happens.
                filterId = Long.parseLong(userPreferencesBean.getSavedFilterId());
            } catch (NumberFormatException ignored) {}
            if(Objects.nonNull(filterId)) {
                // The filter is fetched in the requesting user's service context. A null result
                // leaves savedFilterPref out.
                final JiraServiceContext ctx = new JiraServiceContextImpl(requestUser);
                final SearchRequest filter = searchRequestService.getFilter(ctx, filterId);
                if (Objects.nonNull(filter)) {
                    params.put("savedFilterPref", new SavedFilterResource.FilterSearchBean(filter));
                }
            }
        }

        return params;
    }
}
