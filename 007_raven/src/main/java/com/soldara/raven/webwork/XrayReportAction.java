/*
 * Opens the reports page for a project and decides which report it shows. doDefault redirects
 * anonymous users to login, resolves the project from selectedProjectKey or the selected project,
 * and checks permission. It then records in fields whether the project is a configured requirement
 * project and whether it has Test Plan or Test Execution issue types. getReport uses those flags
 * to accept the requested or last-used report key, or to swap in a default report when the project
 * lacks the issue types that report needs. Each swap records a notification title and messages,
 * which share the action's error message list, so NOCONFIG and SUCCESS results can also carry
 * messages.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.RenderableField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.gh.GreenHopperIntegration;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.SidebarRenderer;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.PluginUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayReportAction extends JiraWebActionSupport {

    private static final Logger LOG = LoggerFactory.getLogger(XrayReportAction.class);

    private static final long serialVersionUID = -9004588121783803410L;

    private final RavenUserPreferences userPreferences;
    private final ProjectManager projectManager;
    private final RavenConfigurationService configService;
    private final RavenIssueTypeService issueTypeService;
    private final I18nHelper i18n;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final GreenHopperIntegration greenHopperIntegration;
    private final ReportService reportService;
    private final SidebarRenderer sidebarRenderer;
    private final BeamerCacheService beamerCacheService;
    private final PermissionService permissionService;
    private String projectKey;
    private Long selectedProjectId;
    private String reportKey;
    private boolean requiresExperimentalDialog2;
    // Set by doDefault before getReport runs; tryDefaultReport and the tryOpen methods read them,
    // so they must be filled first.
    private boolean requirementProject;
    private boolean hasTestPlanIssueType;
    private boolean hasTestExecutionIssueType;
    private String notificationTitle;
    private boolean isAnalyticsEnabled;
    private String requirementIssueTypeIds;
    private String sprintCustomFieldId;
    private Long testEnvironmentCustomFieldId;
    private boolean isEnterprise;

    // Result name returned when no report fits the project's configuration.
    private static final String NOCONFIG = "noconfig";
    // Fallback for getSourceUrl when the request has no referer header.
    private static final String BROWSE = "/browse/";
    private static final String TRACEABILITY_REPORT = "xray-report-traceability-matrix";
    private static final String TESTPLAN_REPORT = "xray-report-testplan";
    private static final String TESTEXECUTION_REPORT = "xray-report-testexecution";
    private static final String TESTRUNS_REPORT = "xray-report-testruns";
    private static final String OVERALL_REQ_COVERAGE_REPORT = "xray-report-overall-requirement-coverage-chart";
    private static final String HISTORICAL_REQ_COVERAGE_REPORT = "xray-report-historical-requirement-coverage-chart";

    public XrayReportAction(final RavenUserPreferences userPreferences,
                            final ProjectManager projectManager,
                            final RavenConfigurationService configService,
                            final RavenIssueTypeService issueTypeService,
                            final I18nHelper i18n,
                            final IssueTypeMappingManager issueTypeMappingManager,
                            final GreenHopperIntegration greenHopperIntegration,
                            final ReportService reportService,
                            final SidebarRenderer sidebarRenderer,
                            BeamerCacheService beamerCacheService, PermissionService permissionService) {
        this.projectManager = projectManager;
        this.userPreferences = userPreferences;
        this.configService = configService;
        this.issueTypeService = issueTypeService;
        this.i18n = i18n;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.greenHopperIntegration = greenHopperIntegration;
        this.reportService = reportService;
        this.sidebarRenderer = sidebarRenderer;
        // Starts empty so getNotificationTitle yields "" rather than null when no warning was
        // raised.
        this.notificationTitle = "";
        this.beamerCacheService = beamerCacheService;
        this.permissionService = permissionService;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() throws UnsupportedEncodingException {
        LOG.info("Entered the execution 'default' action");

        ApplicationUser loggedInUser = getLoggedInUser();
        // Login is checked first so the forward URI brings the user back with the same project and
        // report parameters.
        if (loggedInUser == null) {
            String fwdRequestURI = getFWDRequestURI();
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + fwdRequestURI);
        }

        Project project = getProject();
        String selectedProjectKey = getHttpRequest().getParameter("selectedProjectKey");

        if (project == null) {
            // The message uses the raw selectedProjectKey parameter, which can be null when the
            // request did not name a project.
            addErrorMessage(i18n.getText("global-report-no-project-found", selectedProjectKey));
            return ERROR;
        } else if (!permissionService.hasProjectPermission(project)) {
            addErrorMessage(i18n.getText("public-rest-api.project.error.NoPermissions", selectedProjectKey));
            return ERROR;
        }
        setSelectedProjectId(project.getId());
        setTestEnvironmentCustomFieldId();

        // These flags must be set before getReport, because the default report choice reads them;
        // a project with only the Test Execution sub-task type still counts as having Test
        // Execution.
        requirementProject = isRequirementProject(project);
        hasTestPlanIssueType = hasIssueType(project, RavenIssueType.TESTPLAN);
        hasTestExecutionIssueType = hasIssueType(project, RavenIssueType.TESTEXECUTION) || hasIssueType(project, RavenIssueType.SUBTASKTESTEXECUTION);

        isEnterprise = reportService.isEnterprise();

        final String selectedReportKey = getHttpRequest().getParameter("selectedReportKey");

        // A blank request falls back to the stored preference, which may itself be blank and then
        // triggers the default choice in getReport.
        final String lastReportKey = StringUtils.isNotBlank(selectedReportKey) // If a report key was selected, open that one...
                ? selectedReportKey
                : userPreferences.getLastReportKey(loggedInUser, project);

        return getReport(lastReportKey);
    }

    // Exposed to the view under the key sidebarHtml; the project is resolved again from the
    // request on each call.
    @ActionViewData(key = "sidebarHtml")
    public String getSidebarHtml() {
        return sidebarRenderer.renderSidebar("com.soldara.plugins.xray:raven.sidebar.reports", getProject());
    }

    // Prefers the project whose current key matches selectedProjectKey; an unknown key or a
    // missing parameter falls back to the action's selected project, and null means neither
    // exists.
    @Nullable
    private Project getProject() {
        String projectKey = getHttpRequest().getParameter("selectedProjectKey");
        Project project;
        if (projectKey != null) {
            project = projectManager.getProjectByCurrentKey(projectKey);
            if (project == null) {
                project = getSelectedProject();
            }
        } else {
            project = getSelectedProject();
        }
        return project;
    }

    // Stores -1 when the Test Environments custom field does not exist, so the field is never null
    // once doDefault has got this far.
    private void setTestEnvironmentCustomFieldId() {
        testEnvironmentCustomFieldId = Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS))
                .map(CustomField::getIdAsLong)
                .orElse(-1L);
    }

    // URL-encodes path plus query as one token so it can be appended as the single os_destination
    // value without its ? and & splitting the login URL.
    private String getFWDRequestURI() throws UnsupportedEncodingException {
        String fwdRequestURI = request.getServletPath();
        if (request.getQueryString() != null) {
            fwdRequestURI = fwdRequestURI + "?" + request.getQueryString();
        }
        return URLCodec.encode(fwdRequestURI);
    }

    /**
     * Checks whether the project is one of the configured Requirement Projects.
     */
    private boolean isRequirementProject(Project project) {
        List<String> requirementProjects = configService.getRequirementProjectIds();
        if (requirementProjects != null && requirementProjects.size() > 0) {
            if (requirementProjects.contains(project.getId().toString())) {

                return true;
            }
        }
        return false;
    }

    private boolean hasIssueType(final Project project, final RavenIssueType ravenIssueType) {
        Collection<IssueType> projectIssueTypes = project.getIssueTypes();
        return projectIssueTypes.contains(issueTypeService.getIssueType(ravenIssueType));
    }

    // A non-blank key is taken as given, and a blank one makes tryOneReport pick the default. The
    // key is then grouped by the issue types it needs and checked against the project flags, and a
    // key in none of the three groups returns ERROR. For example, xray-report-testruns on a
    // requirement project without Test Execution types switches to the traceability report and
    // returns SUCCESS with a warning.
    private String getReport(String lastReportKey) {
        if (StringUtils.isNotBlank(lastReportKey)) {
            reportKey = lastReportKey;
        } else if (!tryOneReport()) {
            return NOCONFIG;
        }

        if (isTestPlanRelated(reportKey)) {
            if(!tryOpenTestPlanRelatedReport())
                return NOCONFIG;
        } else if (isTestExecutionRelated(reportKey)) {
            if(!tryOpenTestExecutionRelatedReport(reportKey))
                return NOCONFIG;
        } else if (isRequirementRelated(reportKey)) {
            if(!tryOpenRequirementRelatedReport(reportKey))
                return NOCONFIG;
        } else {
            addErrorMessage(i18n.getText("global-report-projectconfig-warning-title"));
            return ERROR;
        }
        return SUCCESS;
    }

    // Used only when no key was given; when no default fits, the general warning is recorded and
    // the caller returns NOCONFIG.
    private boolean tryOneReport(){
        boolean reportOpened = tryDefaultReport();

        if(!reportOpened){
            addNotificationTitle(i18n.getText("global-report-projectconfig-warning-title"));
            addNotificationMessage(i18n.getText("global-report-projectconfig-warning-message"));
        }

        return reportOpened;
    }
    
    // Without a Test Plan type, falls back to traceability or Test Executions, whichever the flags
    // allow first, and records the warning plus the Test Plans doc link; the notifications are
    // added even when that fallback also fails.
    private boolean tryOpenTestPlanRelatedReport() {
        boolean reportOpened = true;

        if (!hasTestPlanIssueType) {
            reportOpened = tryDefaultReport();

            addNotificationTitle(i18n.getText("testplan-report-projectconfig-warning-title"));
            addNotificationMessage(i18n.getText("testplan-report-projectconfig-warning-message"));
            addReportDocMessage(TESTPLAN_REPORT);
        }

        return reportOpened;
    }

    // The reportKey parameter shadows the field: tryDefaultReport overwrites the field, while the
    // doc link still points at the report that was asked for.
    private boolean tryOpenTestExecutionRelatedReport(String reportKey) {
        boolean reportOpened = true;

        if (!hasTestExecutionIssueType) {
            reportOpened = tryDefaultReport();

            addNotificationTitle(i18n.getText("testexecution-report-projectconfig-warning-title"));
            addNotificationMessage(i18n.getText("testexecution-report-projectconfig-warning-message"));
            addReportDocMessage(reportKey);
        }

        return reportOpened;
    }

    // Same pattern as the Test Execution case, keyed on requirementProject, covering traceability
    // and both coverage reports.
    private boolean tryOpenRequirementRelatedReport(String reportKey) {
        boolean reportOpened = true;

        if (!requirementProject) {
            reportOpened = tryDefaultReport();

            addNotificationTitle(i18n.getText("requirement-report-projectconfig-warning-title"));
            addNotificationMessage(i18n.getText("requirement-report-projectconfig-warning-message"));

            addReportDocMessage(reportKey);
        }

        return reportOpened;
    }

    // Picks the first report the project supports, in the order traceability, Test Plans, Test
    // Executions, and writes it into reportKey. A requirement project that also has test plans
    // therefore gets traceability. Returns false and leaves reportKey unchanged when none applies.
    private boolean tryDefaultReport() {
        // A default picked here always passes its own group check in getReport, since each choice
        // is guarded by the flag that check reads.
        if (requirementProject) {
            reportKey = TRACEABILITY_REPORT;
        } else if (hasTestPlanIssueType) {
            reportKey = TESTPLAN_REPORT;
        } else if (hasTestExecutionIssueType) {
            reportKey = TESTEXECUTION_REPORT;
        } else
            return false;

        return true;
    }

    private boolean isTestExecutionRelated(String reportKey) {
        // The test runs report needs the same Test Execution issue types as the executions report.
        return TESTEXECUTION_REPORT.equals(reportKey) || TESTRUNS_REPORT.equals(reportKey);
    }

    private boolean isTestPlanRelated(String reportKey) {
        return TESTPLAN_REPORT.equals(reportKey);
    }

    private boolean isRequirementRelated(String reportKey) {
        return TRACEABILITY_REPORT.equals(reportKey) || OVERALL_REQ_COVERAGE_REPORT.equals(reportKey) ||
            HISTORICAL_REQ_COVERAGE_REPORT.equals(reportKey);
    }

    private void addReportDocMessage(String reportKey) {
        // Keys other than the six report constants add no documentation link.
        switch (reportKey) {
            case TRACEABILITY_REPORT:
                addURLToReportDocMessage("https://docs.vendor.example/display/DOCS/Traceability+Report");
                break;
            case OVERALL_REQ_COVERAGE_REPORT:
                addURLToReportDocMessage("https://docs.vendor.example/display/DOCS/Overall+Requirement+Coverage+Report");
                break;
            case HISTORICAL_REQ_COVERAGE_REPORT:
                addURLToReportDocMessage("https://docs.vendor.example/display/DOCS/Historical+Requirement+Coverage+Report");
                break;
            case TESTPLAN_REPORT:
                addURLToReportDocMessage("https://docs.vendor.example/display/DOCS/Test+Plans+Report");
                break;
            case TESTEXECUTION_REPORT:
                addURLToReportDocMessage("https://docs.vendor.example/display/DOCS/Test+Executions+Report");
                break;
            case TESTRUNS_REPORT:
                addURLToReportDocMessage("https://docs.vendor.example/display/DOCS/Test+Runs+Report");
                break;
        }
    }

    private void addURLToReportDocMessage(String appendURL) {
        // An empty URL adds nothing; otherwise the link is wrapped in the translated docs message
        // and queued as a notification.
        if (StringUtils.isNotEmpty(appendURL)) {
            String message = i18n.getText("global-report-projectconfig.docs", appendURL);
            addNotificationMessage(message);
        }
    }

    public String getSourceUrl() {
        // Returns the referer header as the source URL, or /browse/ when the header is absent.
        String referer = getHttpRequest().getHeader("referer");
        return referer == null ? BROWSE : referer;

    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getReportKey() {
        return reportKey;
    }

    public void setReportKey(String reportKey) {
        this.reportKey = reportKey;
    }

    public Long getSelectedProjectId() {
        return selectedProjectId;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    private void addNotificationTitle(String message) {
        this.notificationTitle = message;
    }

    // Notifications are stored as action error messages, so this returns the same collection as
    // getErrorMessages, including errors added in doDefault.
    public Collection<String> getNotificationMessages() {
        return getErrorMessages();
    }

    private void addNotificationMessage(String message) {
        addErrorMessage(message);
    }

    public void setSelectedProjectId(Long selectedProjectId) {
        this.selectedProjectId = selectedProjectId;
    }

    public boolean getRequiresExperimentalDialog2() {
        new BuildUtilsInfoImpl().getVersion();
        // Recomputed from PluginUtil on every call; the field only holds the last result.
        requiresExperimentalDialog2 = PluginUtil.requiresExperimentalDialog2();

        return requiresExperimentalDialog2;
    }

    public void setRequiresExperimentalDialog2(boolean requiresExperimentalDialog2) {
        this.requiresExperimentalDialog2 = requiresExperimentalDialog2;
    }

    public boolean isRequirementProject() {
        return requirementProject;
    }

    public void setRequirementProject(boolean requirementProject) {
        this.requirementProject = requirementProject;
    }

    public boolean isHasTestPlanIssueType() {
        return hasTestPlanIssueType;
    }

    public void setHasTestPlanIssueType(boolean hasTestPlanIssueType) {
        this.hasTestPlanIssueType = hasTestPlanIssueType;
    }

    public boolean isHasTestExecutionIssueType() {
        return hasTestExecutionIssueType;
    }

    public void setHasTestExecutionIssueType(boolean hasTestExecutionIssueType) {
        this.hasTestExecutionIssueType = hasTestExecutionIssueType;
    }

    public boolean getIsAnalyticsEnabled() {

        // Reads the configuration on each call rather than a value computed in doDefault.
        isAnalyticsEnabled = configService.isAnalyticsEnabled();
        return isAnalyticsEnabled;

    }

    public boolean getIsEnterprise() {
        return isEnterprise;
    }

    // Formats requirement issue type ids for the page: an empty string when there are none, the
    // bare id when there is one, and a bracketed comma-separated list otherwise, so ids 10001 and
    // 10002 give "[10001,10002]".
    public String getRequirementIssueTypeIds() {
        List<IssueType> reqIssueTypes = issueTypeMappingManager.getRequirementIssueTypes();
        if (CollectionUtils.isEmpty(reqIssueTypes)) {
            requirementIssueTypeIds = "";
        }
        else if (reqIssueTypes.size() == 1) {
            requirementIssueTypeIds = reqIssueTypes.get(0).getId();
        }
        else {
            String joinedIds = reqIssueTypes.stream()
                    .map(IssueConstant::getId)
                    .collect(Collectors.joining(","));
            requirementIssueTypeIds = '[' + joinedIds + ']';
        }

        return requirementIssueTypeIds;
    }

    public String getSprintCustomFieldId() {
        // Returns an empty string when the integration or its sprint field is absent, since each
        // map step turns a null into an empty Optional.
        sprintCustomFieldId = Optional.ofNullable(greenHopperIntegration)
                .map(GreenHopperIntegration::getSprintField)
                .map(RenderableField::getId)
                .orElse("");
        return sprintCustomFieldId;
    }

    // Null until doDefault has passed the permission check, and -1 when the custom field is
    // missing.
    public Long getTestEnvironmentCustomFieldId() {
        return testEnvironmentCustomFieldId;
    }

    // Beamer settings for the Reports page, read from the cache service on each call.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Reports);
    }
}
