/*
 * Serves a REST resource for an overall requirement coverage report: it stores and reads a user's
 * how-to-read mode, returns the filter options and saved scope for the report form, and computes
 * chart data. The mobile GET and the form POST each resolve the projects and filter values, then
 * both pass into buildReport. buildReport checks the version, test plan and grouping, builds a
 * requirement scope, may save the chosen settings as user preferences, and then asks the chart
 * data provider for the result. Each request checks reportService.isMultiProjectEnabled() to
 * decide whether preferences are keyed per project or held once for the user. Scope preferences
 * reach the client as a JSON string made by one shared Gson instance.
 */
package com.soldara.raven.rest.internal.report;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.gson.Gson;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.RequirementScopePreferences;
import com.soldara.raven.requirement.grouping.GroupingDescriptor;
import com.soldara.raven.requirement.grouping.GroupingProvider;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.rest.api.v1.test.beans.IssueBean;
import com.soldara.raven.rest.helpers.GadgetTitleParameter;
import com.soldara.raven.rest.internal.ParameterUtil;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.report.beans.CoverageFilterBean;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementChartDataProvider;
import com.soldara.raven.util.IssueFilterDialogRequestParserUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint below is relative to this path, and requests and responses are JSON unless a
 * method overrides it. The form POST reads a URL-encoded body.
 */
@Path("/report/requirementCoverage/overall")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class RequirementCoverageOverallResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequirementCoverageOverallResource.class);

    private static final int NO_VERSION = -1;

    // This identifier is stored as the user's last viewed report whenever report settings are
    // saved. It is stored user-wide in multi-project mode and for the first project otherwise.
    private static final String CHART_ID = "xray-report-overall-requirement-coverage-chart";

    private final IssueManager issueManager;
    private final VersionManager versionManager;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final I18nHelper i18nHelper;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final GroupingProvider groupingProvider;
    private final RavenUserPreferences userPreferences;
    private final JiraBaseUrls jiraBaseUrls;
    private final RequirementChartDataProvider chartDataProvider;
    private final RavenIssueTypeService issueTypeService;
    private final ParameterUtil parameterUtil;
    private final ReportService reportService;

    // Serializes RequirementScopePreferences into the scope string of each CoverageFilterBean that
    // this resource returns.
    private final Gson gson = new Gson();


    // Injected by the JAX-RS runtime for each request. It is used only together with the servlet
    // request when filter values are parsed from a submitted report form.
    @Context
    private UriInfo uriInfo;

    // Source of the form body in submitReport: both the project list and the dynamic filter values
    // are read from it.
    @Context
    private HttpServletRequest request;


    // Receives every collaborator through the constructor and only stores it. No endpoint works on
    // state of its own beyond these references and the per-request injected context.
    public RequirementCoverageOverallResource(final ArchivableEntityFilter archivableEntityFilter,
                                              final I18nHelper i18nHelper,
                                              final IssueManager issueManager,
                                              final VersionManager versionManager,
                                              final TestExecutionScopeFactory testExecutionScopeFactory,
                                              final GroupingProvider groupingProvider,
                                              final RavenUserPreferences userPreferences,
                                              final JiraBaseUrls jiraBaseUrls,
                                              final RequirementChartDataProvider chartDataProvider,
                                              final RavenIssueTypeService issueTypeService,
                                              final ParameterUtil parameterUtil,
                                              final ReportService reportService) {
        this.archivableEntityFilter = archivableEntityFilter;
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.versionManager = versionManager;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.groupingProvider = groupingProvider;
        this.userPreferences = userPreferences;
        this.jiraBaseUrls = jiraBaseUrls;
        this.chartDataProvider = chartDataProvider;
        this.issueTypeService = issueTypeService;
        this.parameterUtil = parameterUtil;
        this.reportService = reportService;
    }

    @POST
    @Path("/setHowToRead")
    public Response setHowToRead(final String howToRead) {
        // Enum.valueOf needs the raw request body to match a HowToReadMode constant name exactly.
        // Any other text throws IllegalArgumentException, and a null body throws
        // NullPointerException. On success the body is echoed back unchanged.
        userPreferences.setHowToReadMode(UserUtil.getLoggedInUser(),
                RavenUserPreferences.HowToReadMode.valueOf(howToRead));
        return Response.ok(howToRead).build();
    }

    @GET
    @Path("/isHowToRead")
    public Response isHowToRead() {
        // Gives true only when the stored mode string equals the name of the enabled constant.
        // StringUtils.equals returns false when the stored value is null, so a user who never set
        // a mode reads as false.
        return Response.ok(Boolean.valueOf(StringUtils.equals(RavenUserPreferences.HowToReadMode.enabled.name(),
                userPreferences.getHowToReadMode(UserUtil.getLoggedInUser())))).build();
    }

    @GET
    @Path("/filters/fromQueryParam")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFiltersFromQuery(@QueryParam("projectId") final Long projectId,
                                        @QueryParam("execScope") final String execScope,
                                        @QueryParam("version") final String version,
                                        @QueryParam("testPlan") final String testPlan,
                                        @QueryParam("environment") final String environment,
                                        @QueryParam("groupingField") final String groupingField,
                                        @QueryParam("field-project") final List<Long> fieldProjects,
                                        @QueryParam("flattenRequirements") final Boolean flattenRequirements) {

        // An anonymous caller gets a 400 with the generic invalid-search message before any
        // project lookup runs.
        if (!UserUtil.getLoggedInUserOpt().isPresent()) {
            LOGGER.error("Error building filters values. Logged in user is null");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        // Resolves the project list from the field-project values and the single projectId. A
        // failure message from the service is passed straight into the 400 body.
        final OperationResult operationResult = reportService.resolveProjects(fieldProjects, projectId);
        if (operationResult.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, operationResult.getMessage());
        }

        // Checks the testPlan parameter against the requested execution scope. When the service
        // returns a validation error, its text becomes the 400 response.
        final Optional<ValidationError> testPlanValidationError =
                parameterUtil.validateExecutionScope("testPlan", execScope, testPlan);
        if (testPlanValidationError.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, testPlanValidationError.get().getError());
        }

        // Builds the scope from the query parameters, not from stored preferences. A testPlan key
        // that resolves to no issue leaves the test plan unset (null) in the scope.
        final RequirementScopePreferences.Builder builder = new RequirementScopePreferences().builder()
                .execScope(execScope)
                .version(version)
                .testPlan(getIssueBean(testPlan))
                .environment(environment)
                .groupingField(groupingField)
                .flattenRequirements(flattenRequirements);

        // Project IDs go into the scope only in multi-project mode. In single-project mode the
        // serialized scope has no project list.
        if (reportService.isMultiProjectEnabled()) {
            builder.projects(fieldProjects);
        }

        // The unchecked cast relies on a successful resolveProjects result holding a
        // List<Project>. This holds here because a failed result has already returned.
        @SuppressWarnings("unchecked")
        final CoverageFilterBean coverageFilterBean =
                reportService.buildCoverageFilterBean((List<Project>) operationResult.get(), true);
        // The scope is stored as a JSON string inside the bean, so the client gets it as text to
        // parse, not as a nested object.
        coverageFilterBean.setScope(gson.toJson(builder.build()));

        return Response.ok(coverageFilterBean).build();
    }

    @GET
    @Path("/filters")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFilters(@QueryParam("projectId") final Long projectId) {

        final Optional<ApplicationUser> loggedInUser = UserUtil.getLoggedInUserOpt();
        if (!loggedInUser.isPresent()) {
            LOGGER.error("Error building filters values. Logged in user is null.");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        // A missing or unknown projectId gives the same 400 invalid-search message as an anonymous
        // caller.
        final Optional<Project> projectOptional = reportService.getProject(projectId);
        if (!projectOptional.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        // Multi-project mode reads the user-wide saved scope, which may name several projects.
        // Otherwise the preferences stored for this one project are used.
        if (reportService.isMultiProjectEnabled()) {
            return Response.ok(buildScopedFilters(loggedInUser.get(), projectOptional.get())).build();
        }

        return Response.ok(buildProjectFilters(loggedInUser.get(), projectOptional.get())).build();
    }

    // Single-project mode: the filter options cover only the given project. Scope and dynamic
    // filters come from preferences keyed by that user and project.
    private CoverageFilterBean buildProjectFilters(final ApplicationUser user, final Project project) {
        final CoverageFilterBean coverageFilterBean =
                reportService.buildCoverageFilterBean(Collections.singletonList(project), true);

        final RequirementScopePreferences scopePreferences = getScopePreferences(user, project);
        coverageFilterBean.setScope(gson.toJson(scopePreferences));
        coverageFilterBean.setDynamicFilters(getDynamicFilters(user, project));
        return coverageFilterBean;
    }

    // Multi-project mode: the saved scope decides which projects the filter options cover, and the
    // requested project is only a fallback.
    private CoverageFilterBean buildScopedFilters(final ApplicationUser user, final Project project) {
        final RequirementScopePreferences scopePreferences = getSavedScopePreferences(user);

        // When no projects were saved, the requested project's id is used. Otherwise the saved IDs
        // are deduplicated and looked up, and any that no longer resolve are dropped. For example,
        // saved [10, 10, 12] where 12 no longer exists gives just project 10.
        final List<Project> projects = Optional.ofNullable(scopePreferences.getProjects())
                .orElseGet(() -> Collections.singletonList(project.getId())).stream().distinct()
                .map(reportService::getProject)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        final CoverageFilterBean coverageFilterBean = reportService.buildCoverageFilterBean(projects, true);

        // The stored scope is returned as saved, with its original project list, even if some of
        // those projects were dropped above.
        coverageFilterBean.setScope(gson.toJson(scopePreferences));
        coverageFilterBean.setDynamicFilters(getSavedDynamicFilters(user));
        return coverageFilterBean;
    }

    // The next four helpers are thin wrappers over user preferences. The first two read values
    // keyed by user and project, and the last two read the user-wide values used in multi-project
    // mode.
    @NotNull
    private RequirementScopePreferences getScopePreferences(final ApplicationUser user, final Project project) {
        return userPreferences.getProjectScopePreferences(user, project);
    }

    @NotNull
    private String getDynamicFilters(final ApplicationUser user, final Project project) {
        return userPreferences.getProjectDynamicFilters(user, project);
    }

    @NotNull
    private RequirementScopePreferences getSavedScopePreferences(final ApplicationUser user) {
        return userPreferences.getScopePreferences(user);
    }

    @NotNull
    private String getSavedDynamicFilters(final ApplicationUser user) {
        return userPreferences.getDynamicFilters(user);
    }

    // Mobile variant of the report: it always covers one project and builds its filter values from
    // a JQL string, not from a submitted form.
    @GET
    @Path("/mobile")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMobileReport(@QueryParam("projectId") final Long projectId,
                                    @QueryParam("execScope") final String execScope,
                                    @QueryParam("version") final Long version,
                                    @QueryParam("testPlan") final String testPlan,
                                    @QueryParam("environment") final String environment,
                                    @QueryParam("groupingField") final String groupingField,
                                    @QueryParam("flattenRequirements") final Boolean flattenRequirements,
                                    @QueryParam("withDetails") final Boolean withDetails,
                                    @QueryParam("jql") final String jql) {

        // An unknown projectId gives a 400 whose message includes the requested id.
        final Optional<Project> projectOptional = reportService.getProject(projectId);
        if (!projectOptional.isPresent()) {
            final String error = i18nHelper.getText("requirement-chart-data.errors.project-notfound", projectId);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, error);
        }

        // The JQL is parsed against the resolved project, so filter values are scoped to that
        // single project.
        return buildReport(execScope, version, testPlan, environment, groupingField, flattenRequirements, withDetails,
                Collections.singletonList(projectOptional.get()),
                IssueFilterDialogRequestParserUtil.getFilterValuesFromJql(jql, projectOptional.get()));
    }

    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("unchecked")
    public Response submitReport(@QueryParam("projectId") final Long projectId,
                                 @QueryParam("execScope") final String execScope,
                                 @QueryParam("version") final Long version,
                                 @QueryParam("testPlan") final String testPlan,
                                 @QueryParam("environment") final String environment,
                                 @QueryParam("groupingField") final String groupingField,
                                 @QueryParam("flattenRequirements") final Boolean flattenRequirements,
                                 @QueryParam("withDetails") final Boolean withDetails) {

        // Projects come from the form body through the servlet request, with projectId as input to
        // the same resolution. They must be resolved first because the filter parser below needs
        // the resolved list.
        final OperationResult operationResult = reportService.resolveProjectsFromRequest(request, projectId);
        if (operationResult.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, operationResult.getMessage());
        }

        return buildReport(execScope, version, testPlan, environment, groupingField, flattenRequirements, withDetails,
                (List<Project>) operationResult.get(),
                IssueFilterDialogRequestParserUtil.getFilterValuesFromRequest(request, uriInfo,
                        (List<Project>) operationResult.get()));
    }

    // Order matters: version, test plan and grouping are all checked before any preference is
    // saved. A request that fails validation never overwrites stored settings. Every validation
    // failure returns early with a localized message, as NOT_FOUND or BAD_REQUEST.
    private Response buildReport(final String execScope, final Long versionId, String testPlan,
                                 final String environment, final String groupingField,
                                 Boolean flattenRequirements, final Boolean withDetails,
                                 final List<Project> projects,
                                 final IssueFilterDialogRequestParserUtil.ReportFilterValues reportFilterValues) {
        Version version = null;

        // A null id and -1 both mean no version, so version stays null. This null may be passed on
        // to createVersionScope below.
        if (versionId != null && versionId != -1) {
            version = versionManager.getVersion(versionId);
            // VersionManager returns null for an unknown id, which becomes a 404 naming the
            // requested id.
            if (version == null) {
                final String errorMessage = i18nHelper.getText("requirement-chart-data.errors.version-notfound", versionId);
                LOGGER.error("Version is null.");
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
            }
        }

        MutableIssue testPlanIssue = null;
        // Resolve the test plan issue, if one was given
        if (testPlan != null) {
            // The key is trimmed once here, so the lookup, the error messages and the saved
            // preferences all use the trimmed key.
            testPlan = testPlan.trim();
            testPlanIssue = issueManager.getIssueObject(testPlan);

            // The issue must be recognised as a test plan by the issue type service, or the
            // request fails with a 404.
            if (!issueTypeService.isTestPlan(testPlanIssue)) {
                final String errorMessage = i18nHelper.getText("requirement-chart-data.errors.test-plan-notfound", testPlan);
                LOGGER.error("Test Plan not found.");
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
            }
            // An archived test plan is refused with its own message, even though it exists and has
            // the right type.
            if (archivableEntityFilter.isArchived(testPlanIssue)) {
                final String errorMessage = i18nHelper.getText("raven-archiving.execution-scope.test-plan-archived", testPlan);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
            }

        }

        final GadgetTitleParameter requirementScopeType = GadgetTitleParameter.fromName(execScope);

        // An absent flag means not flattened. Later code unboxes it, so it must not stay null.
        if (flattenRequirements == null) {
            flattenRequirements = false;
        }

        // An absent environment parameter becomes the empty environment, not null, before scopes
        // are built.
        final TestEnvironment testEnvironment = (environment != null) ?
                TestEnvironment.of(environment) : TestEnvironment.empty();

        GroupingDescriptor groupingDescriptor = null;
        // The lookup runs only for a non-empty field, and it uses the trimmed name, so " component
        // " is looked up as "component".
        if (groupingField != null && !groupingField.isEmpty()) {
            groupingDescriptor = groupingProvider.getGroupingDescriptor(groupingField.trim());
        }
        // A missing or empty grouping field and a name the provider does not recognise both end
        // here with the same 400. The grouping is therefore mandatory for every report.
        if (null == groupingDescriptor) {
            final String errorMessage = i18nHelper.getText("requirement-chart-data.errors.invalid-grouping-field");
            LOGGER.error("Grouping is null.");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        // The scope stays null unless execScope maps to TEST_PLAN or VERSION. In that case null is
        // passed on to the chart data provider.
        RequirementScope requirementScope = null;

        if (requirementScopeType == GadgetTitleParameter.TEST_PLAN) {
            // Test plan scope needs the testPlan parameter. When it is present, testPlanIssue has
            // already passed the type and archive checks above.
            if (testPlan == null) {
                final String errorMessage = i18nHelper.getText("requirement-chart-data.errors.test-plan-required");
                LOGGER.error("Test Plan is required.");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
            }
            requirementScope = testExecutionScopeFactory.createTestPlanScope(testPlanIssue, testEnvironment);
        } else if (requirementScopeType == GadgetTitleParameter.VERSION) {
            requirementScope = testExecutionScopeFactory.createVersionScope(version, testEnvironment);
        }

        // Preferences are saved only when the parsed filter values ask for it. A saving error
        // turns the whole request into a 400 and no chart data is returned.
        if (reportFilterValues.isSaveUserPreferences()) {
            final Optional<String> error = saveUserPreferences(execScope, versionId, testPlan, environment, groupingField,
                    flattenRequirements, projects, reportFilterValues);
            if (error.isPresent()) {
                LOGGER.error("Error saving user preferences. {}", error.get());
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, error.get());
            }
        }

        // A null withDetails counts as false through Boolean.TRUE.equals. The JQL and search type
        // from the parsed filter values go to the provider unchanged. The response carries the
        // helper's no-cache control.
        return Response.ok(chartDataProvider.getChartDataForProjects(projects, requirementScope,
                groupingDescriptor, flattenRequirements.booleanValue(), Boolean.TRUE.equals(withDetails),
                reportFilterValues.getJql(), reportFilterValues.getSearchType()))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Multi-project mode stores one user-wide record holding every project ID. Otherwise settings
    // are stored against the first project only, so the list must be non-empty there or get(0)
    // throws.
    private Optional<String> saveUserPreferences(final String execScope,
                                                 final Long versionId,
                                                 final String testPlan,
                                                 final String environment,
                                                 final String groupingField,
                                                 final Boolean flattenRequirements,
                                                 final List<Project> projects,
                                                 final IssueFilterDialogRequestParserUtil.ReportFilterValues reportFilterValues) {
        if (reportService.isMultiProjectEnabled()) {
            // The last viewed report is recorded before the user check inside the save helper. It
            // is therefore written even when that helper then reports a missing user.
            saveLastUsedChart();
            return savePreferencesForProjects(projects, execScope, versionId, testPlan,
                    environment, groupingField, flattenRequirements, reportFilterValues.getFilterValues());
        }

        saveLastUsedChartForProject(projects.get(0));
        return savePreferencesForProject(projects.get(0), execScope, versionId, testPlan,
                environment, groupingField, flattenRequirements, reportFilterValues.getFilterValues());
    }

    private void saveLastUsedChart() {
        userPreferences.setLastViewedReport(UserUtil.getLoggedInUser(), CHART_ID);
    }

    private void saveLastUsedChartForProject(final Project project) {
        userPreferences.setLastViewedProjectReport(UserUtil.getLoggedInUser(), project, CHART_ID);
    }

    // Stores the scope user-wide, with the project IDs in the order they were resolved, and stores
    // the dynamic filters string beside it. Returns an error message only when no user is logged
    // in.
    private Optional<String> savePreferencesForProjects(final List<Project> projects, final String execScope,
                                                        final Long versionId, final String testPlan,
                                                        final String environment, final String groupingField,
                                                        final boolean flattenRequirements, final String filterValues) {
        final Optional<ApplicationUser> applicationUser = UserUtil.getLoggedInUserOpt();
        if (!applicationUser.isPresent()) {
            LOGGER.error("Error building filters values. Logged in user is not present");
            return Optional.of(i18nHelper.getText("common-report-error-saving-preferences"));
        }

        final RequirementScopePreferences.Builder builder = buildPreferencesBuilder(execScope, versionId, testPlan,
                environment, groupingField, flattenRequirements);
        builder.projects(projects.stream().map(Project::getId).collect(Collectors.toList()));

        userPreferences.setScopePreferences(applicationUser.get(), builder.build());
        userPreferences.setDynamicFilters(applicationUser.get(), filterValues);
        return Optional.empty();
    }

    // Same as the multi-project save, but both records are keyed by user and project and no
    // project list is added to the scope.
    private Optional<String> savePreferencesForProject(final Project project, final String execScope,
                                                       final Long versionId, final String testPlan,
                                                       final String environment, final String groupingField,
                                                       final boolean flattenRequirements, final String filterValues) {
        final Optional<ApplicationUser> applicationUser = UserUtil.getLoggedInUserOpt();
        if (!applicationUser.isPresent()) {
            LOGGER.error("Error building filters values. Logged in user is not present");
            return Optional.of(i18nHelper.getText("common-report-error-saving-preferences"));
        }

        final RequirementScopePreferences.Builder builder = buildPreferencesBuilder(execScope, versionId, testPlan,
                environment, groupingField, flattenRequirements);

        userPreferences.setProjectScopePreferences(applicationUser.get(), project, builder.build());
        userPreferences.setProjectDynamicFilters(applicationUser.get(), project, filterValues);
        return Optional.empty();
    }

    // Shared by both save paths. execScope, environment and groupingField are copied as given,
    // without trimming.
    private RequirementScopePreferences.Builder buildPreferencesBuilder(final String execScope, final Long versionId,
                                                                        final String testPlan,
                                                                        final String environment,
                                                                        final String groupingField,
                                                                        final boolean flattenRequirements) {
        final RequirementScopePreferences.Builder builder = new RequirementScopePreferences().builder()
                .execScope(execScope)
                .environment(environment)
                .groupingField(groupingField)
                .flattenRequirements(Boolean.valueOf(flattenRequirements));

        // The version id is stored as decimal text, so 10200 becomes "10200". A null id leaves it
        // unset, while -1 is stored as "-1".
        if (versionId != null) {
            builder.version(Long.toString(versionId));
        }

        // The test plan is stored as an IssueBean only when the key resolves to an issue. An
        // unknown key leaves the test plan unset.
        Optional.ofNullable(issueManager.getIssueObject(testPlan))
                .ifPresent(issue -> builder.testPlan(toIssueBean(issue)));
        return builder;
    }

    // A null issue type gives an empty icon URL, not null.
    private String getIssueTypeIconUrl(final IssueConstant issueType) {
        if (issueType == null) {
            return "";
        }
        return issueType.getIconUrl();
    }

    // Turns an issue key into an IssueBean. A null key or a key that matches no issue gives null,
    // not an exception.
    private IssueBean getIssueBean(final String issueKey) {
        return Optional.ofNullable(issueKey)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(this::toIssueBean)
                .orElse(null);
    }

    private IssueBean toIssueBean(final Issue issue) {
        // The URL is the REST API v2 base followed by "issue/" and the numeric issue id. For
        // example, id 10001 gives the base plus "issue/10001".
        final String url = jiraBaseUrls.restApi2BaseUrl() + "issue/" + issue.getId();
        return new IssueBean(issue.getId(), issue.getKey(), issue.getSummary(), url, getIssueTypeIconUrl(issue.getIssueType()));
    }
}
