/*
 * Serves a JSON REST resource for a historical requirement coverage chart. It reads and stores
 * each user's report filters, validates the chart parameters and returns chart data for a range of
 * days. Filters are kept for the user as a whole when reportService reports multi-project mode,
 * and per project otherwise; that one switch picks the storage path in the read, save and chart
 * methods. Chart data and its generation progress share a chart key: buildDayChartResponse builds
 * it to fetch the data or clear progress, and getNumberOfDays builds it again to poll or remove
 * the stored progress entry in ravenConfiguration. The "how to read" flag is a separate per-user
 * preference with its own setter and getter.
 */
package com.soldara.raven.rest.internal.report;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.google.gson.Gson;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.RequirementScopePreferences;
import com.soldara.raven.requirement.grouping.GroupingDescriptor;
import com.soldara.raven.requirement.grouping.GroupingProvider;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.rest.api.v1.test.beans.IssueBean;
import com.soldara.raven.rest.helpers.GadgetTitleParameter;
import com.soldara.raven.rest.internal.ParameterUtil;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.chart.ChartPriorityException;
import com.soldara.raven.rest.internal.report.beans.CoverageFilterBean;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.RequirementChartDataProvider;
import com.soldara.raven.util.IssueFilterDialogRequestParserUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.XrayJSONUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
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

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint that saves or reads preferences asks reportService.isMultiProjectEnabled() at
 * call time. The answer selects the global user-level preference methods or the per-project ones,
 * so both branches must be kept in step when the preference shape changes.
 */
@Path("/report/requirementCoverage/historical")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class HistoricalRequirementCoverageResource {

    private static final Logger LOG = LoggerFactory.getLogger(HistoricalRequirementCoverageResource.class);
    /**
     * Identifier stored as the user's selected chart, globally or per project, when a chart
     * request asks for its choices to be saved.
     */
    private static final String CHART_ID = "xray-report-historical-requirement-coverage-chart";
    /**
     * Wraps the report filter values into the first part of a chart key. A filter value of abc
     * gives RequirementCoverageFilters{abc}, and both key builders in this resource use this
     * format.
     */
    private static final String FILTERS_FORMAT = "RequirementCoverageFilters{%s}";
    /**
     * Name of the JSON field read from the setHowToRead body; it must hold the exact name of a
     * HowToReadMode constant.
     */
    public static final String HOW_TO_READ = "howToRead";
    private final ArchivableEntityFilter archivableEntityFilter;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final GroupingProvider groupingProvider;
    private final RavenUserPreferences ravenUserPreferences;
    private final RavenConfiguration ravenConfiguration;
    private final JiraBaseUrls jiraBaseUrls;
    private final RequirementChartDataProvider requirementChartDataProvider;
    private final ParameterUtil parameterUtil;
    private final ReportService reportService;

    /**
     * A single Gson instance serializes RequirementScopePreferences into the scope string that the
     * filter endpoints return inside CoverageFilterBean.
     */
    private final Gson gson = new Gson();

    /**
     * Injected per request by JAX-RS; getDayChart needs it to read the filter values from the
     * request together with httpServletRequest.
     */
    @Context
    private UriInfo uriInfo;
    /**
     * Source of the form-encoded filtersValue parameter and of the project list for the POST
     * endpoints.
     */
    @Context
    private HttpServletRequest httpServletRequest;

    public HistoricalRequirementCoverageResource(ArchivableEntityFilter archivableEntityFilter,
                                                 I18nHelper i18nHelper,
                                                 IssueManager issueManager,
                                                 TestExecutionScopeFactory testExecutionScopeFactory,
                                                 GroupingProvider groupingProvider,
                                                 RavenUserPreferences ravenUserPreferences,
                                                 RavenConfiguration ravenConfiguration,
                                                 JiraBaseUrls jiraBaseUrls,
                                                 RequirementChartDataProvider requirementChartDataProvider,
                                                 ParameterUtil parameterUtil,
                                                 ReportService reportService) {
        this.archivableEntityFilter = archivableEntityFilter;
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.groupingProvider = groupingProvider;
        this.ravenUserPreferences = ravenUserPreferences;
        this.ravenConfiguration = ravenConfiguration;
        this.jiraBaseUrls = jiraBaseUrls;
        this.requirementChartDataProvider = requirementChartDataProvider;
        this.parameterUtil = parameterUtil;
        this.reportService = reportService;
    }

    /**
     * Sets the howToRead preference of the logged in user from the {@code howToRead} field of the body.
     * @param body JsonObject containing the status of howToRead
     * @return {@link Response.Status#OK}, echoing the request body
     */
    @POST
    @Path("/setHowToRead")
    public Response setHowToRead(String body) {
        // The field is read as a string and passed unchanged to the enum lookup below.
        String enabled = XrayJSONUtils.getFieldFromRequestBody(body, HOW_TO_READ);
        // Enum valueOf matches constant names exactly and is case-sensitive, so any other value
        // raises IllegalArgumentException before anything is stored.
        ravenUserPreferences.setHowToRead(UserUtil.getLoggedInUser(), RavenUserPreferences.HowToReadMode.valueOf(enabled));
        // The response echoes the raw request body rather than the stored value.
        return Response.ok(body).build();
    }

    /**
     * @return {@link Response.Status#OK}, if the request was successful.
     *         False if howToRead mode is not active
     *         True if howToRead mode is active
     */
    @GET
    @Path("/isHowToRead")
    public Response isHowToRead() {
        // StringUtils.equals is null-safe, so a user who has never stored the preference gets
        // false rather than an error.
        return Response
                .ok(StringUtils.equals(
                        RavenUserPreferences.HowToReadMode.enabled.name(), ravenUserPreferences.getHowToRead(UserUtil.getLoggedInUser()))
                )
                .build();
    }

    /**
     * Returns calculated filters and execution scope from query parameters and passed project id(s), as a json bean
     * (used for the modal to edit filters, where you need to show the select list for the project)
     */
    @GET
    @Path("/filters/fromQueryParam")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFiltersFromQuery(@QueryParam("projectId") Long projectId,
                                        @QueryParam("execScope") String executionScope,
                                        @QueryParam("version") String versionIdS,
                                        @QueryParam("testPlan") String testPlanKey,
                                        @QueryParam("environment") String environmentS,
                                        @QueryParam("groupingField") String groupingFieldName,
                                        @QueryParam("flattenRequirements") Boolean flattenRequirements,
                                        @QueryParam("fromDate") String fromDate,
                                        @QueryParam("toDate") String toDate,
                                        @QueryParam("field-project") List<Long> projectIds) {

        // Only the presence of a logged-in user is checked here; the user object itself is not
        // needed further in this method.
        if (!UserUtil.getLoggedInUserOpt().isPresent()) {
            LOG.error("Error building filters values. Logged in user is null");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        // Both the repeated field-project list and the single projectId go to the service, which
        // decides which projects apply; a failure stops the request with the service's own
        // message.
        final OperationResult<List<Project>> projectListOperationResult = reportService.getProjects(projectIds, projectId);
        if (projectListOperationResult.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, projectListOperationResult.getMessage());
        }

        // Checks the testPlan parameter against the chosen execution scope. A returned
        // ValidationError becomes a 400 with its error text.
        final Optional<ValidationError> testPlanValidationError = parameterUtil.validateScopeParameter("testPlan", executionScope, testPlanKey);
        if (testPlanValidationError.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, testPlanValidationError.get().getError());
        }

        // A missing flattenRequirements query parameter counts as false.
        final Boolean flattenRequirementsCleaned = BooleanUtils.toBooleanDefaultIfNull(flattenRequirements, false);
        // The bean is built from the resolved projects; the scope and dynamic filters are filled
        // in afterwards.
        final CoverageFilterBean coverageFilterBean = reportService.buildCoverageFilterBean(projectListOperationResult.get(), true);

        // Values are copied from the query largely as given. The only lookup is the test plan key,
        // which becomes an IssueBean, or null when no key is sent or it matches no issue.
        final RequirementScopePreferences.Builder preferences = new RequirementScopePreferences()
                .builder()
                .executionScope(executionScope)
                .version(versionIdS)
                .testPlan(getIssueBeanById(testPlanKey))
                .environment(environmentS)
                .groupingField(groupingFieldName)
                .fromDate(fromDate)
                .toDate(toDate)
                .flattenRequirements(flattenRequirementsCleaned);

        // The project id list is only part of the scope in multi-project mode; in single-project
        // mode the scope carries no projects.
        if (reportService.isMultiProjectEnabled()) {
            preferences.projects(projectIds);
        }

        final RequirementScopePreferences requirementScopePreferences = preferences.build();
        // Must run on the built object before serialization, so the returned scope always has both
        // dates even when the query left them out.
        applyDefaultDates(requirementScopePreferences);
        // The scope goes into the bean as a JSON string, not as a nested object.
        coverageFilterBean.setScope(gson.toJson(requirementScopePreferences));

        return Response.ok(coverageFilterBean).build();
    }

    /**
     * Returns the filters saved in the logged in user's preferences for this report, as a json bean.
     *
     * @param projectId the project the report is opened in
     */
    @GET
    @Path("/filters")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFilters(@QueryParam("projectId") Long projectId) {
        // Both preference variants need the user, so the request fails early when nobody is logged
        // in.
        final Optional<ApplicationUser> loggedInUser = UserUtil.getLoggedInUserOpt();

        if (!loggedInUser.isPresent()) {
            LOG.error("Error building filters values. Logged in user is null.");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        // An unknown or unreadable projectId gives the same generic invalid-search message as a
        // missing user.
        final Optional<Project> project = reportService.getProject(projectId);
        if (!project.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        // Multi-project mode reads the user's global preferences, which may list several projects;
        // otherwise only the preferences saved for this one project are read.
        if (reportService.isMultiProjectEnabled())
            return Response.ok(buildProjectFilters(loggedInUser.get(), project.get())).build();
        else
            return Response.ok(buildDefaultFilters(loggedInUser.get(), project.get())).build();

    }

    /**
     * Builds the filter bean for single-project mode from the preferences and dynamic filters
     * saved for the user in the given project.
     */
    private CoverageFilterBean buildDefaultFilters(final ApplicationUser loggedInUser, final Project project) {

        // Only the current project feeds the bean.
        final CoverageFilterBean coverageFilterBean = reportService.buildCoverageFilterBean(Collections.singletonList(project), true);

        final RequirementScopePreferences requirementScopePreferences = getProjectPreferences(loggedInUser, project);
        // Fills missing dates on the preferences object returned by the preference store before it
        // is serialized.
        applyDefaultDates(requirementScopePreferences);

        coverageFilterBean.setScope(gson.toJson(requirementScopePreferences));
        coverageFilterBean.setDynamicFilters(getProjectDynamicFilters(loggedInUser, project));

        return coverageFilterBean;

    }

    /**
     * Builds the filter bean for multi-project mode from the user's global preferences; the
     * project of the request only serves as a fallback.
     */
    private CoverageFilterBean buildProjectFilters(final ApplicationUser loggedInUser, final Project project) {

        final RequirementScopePreferences requirementScopePreferences = getUserPreferences(loggedInUser);
        applyDefaultDates(requirementScopePreferences);

        // Uses the saved project ids, or the current project's id when none are saved. Duplicates
        // are dropped and ids that no longer resolve are skipped. For example, saved ids 10, 10
        // and 42, where 42 does not resolve, give a list with project 10 only.
        final List<Project> projects = Optional.ofNullable(requirementScopePreferences.getProjects())
                .orElseGet(() -> Collections.singletonList(project.getId()))
                .stream()
                .distinct()
                .map(reportService::getProject)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        // The bean lists the resolved projects, which may differ from the ids kept in the
        // serialized scope when some no longer resolve.
        final CoverageFilterBean coverageFilterBean = reportService.buildCoverageFilterBean(projects, true);

        // The scope string keeps the stored project ids as they are, including any that could not
        // be resolved above.
        coverageFilterBean.setScope(gson.toJson(requirementScopePreferences));
        coverageFilterBean.setDynamicFilters(getUserDynamicFilters(loggedInUser));

        return coverageFilterBean;

    }

    /**
     * Save the user preferences associated with this report.
     * <p>
     * Dates come as strings in the format of {@link RequirementChartDataProvider#DATE_FORMAT}.
     * {@code versionId} should be the version id.
     * If the execution scope is the test plan, then {@code testPlanKey} needs to be specified.
     * Optionally, {@code groupingField} may be set to an issue's field in order
     * to get a chart with two levels (requirement/groupingField).
     */
    @POST
    @Path("/day/preferences")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response saveDayPreferences(@QueryParam("projectId") Long projectId,
                                       @QueryParam("execScope") String execScope,
                                       @QueryParam("version") Long versionId,
                                       @QueryParam("testPlan") String testPlanKey,
                                       @QueryParam("environment") String environment,
                                       @QueryParam("groupingField") String groupingFieldName,
                                       @QueryParam("flattenRequirements") Boolean flattenRequirements,
                                       @QueryParam("fromDate") String fromDate,
                                       @QueryParam("toDate") String toDate) {

        // Projects are taken from the request together with projectId. The save step below relies
        // on a successful result holding at least one project in single-project mode.
        final OperationResult<List<Project>> projectListOperationResult = reportService.getProjectsFromRequest(httpServletRequest, projectId);
        if (projectListOperationResult.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, projectListOperationResult.getMessage());
        }

        // A missing flattenRequirements parameter is stored as false.
        flattenRequirements = flattenRequirements == null ? false : flattenRequirements;

        DateTime beginDate;
        DateTime endDate;
        try {
            // Both dates must match RequirementChartDataProvider.DATE_FORMAT; a missing or
            // malformed value makes the formatter throw and produces the invalid-datespan error.
            beginDate = RequirementChartDataProvider.DATE_FORMAT.parseDateTime(fromDate);
            endDate = RequirementChartDataProvider.DATE_FORMAT.parseDateTime(toDate);
        } catch (IllegalArgumentException e) {
            LOG.error("Error parsing the begin and end dates.", e);
            String message = i18nHelper.getText("requirement-chart-data.errors.invalid-datespan");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        //Check max and min days used to generate the charts
        if (endDate.isAfterNow() || beginDate.isAfter(endDate)) {
            String message = i18nHelper.getText("requirement-chart-data.errors.invalid-datespan");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }
        // Upper limit on how many days a saved range may cover, read from configuration on every
        // call.
        int maxDays = ravenConfiguration.getMaxChartDays();

        // Duration counts exact milliseconds between the two parsed instants, so getStandardDays
        // gives whole 24-hour periods and drops any remainder.
        Duration standardDuration = new Duration(beginDate, endDate);
        // The limit counts both end days. With maxDays of 30, a span of 29 days covers 30 calendar
        // days and is accepted. A span of 30 days would cover 31 and is rejected, with maxDays
        // passed to the message.
        if (standardDuration.getStandardDays() > (maxDays - 1)) {
            String message = i18nHelper.getText("requirement-chart-data.errors.max-datespan", maxDays);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // check the grouping field is real
        if (groupingFieldName != null && !groupingFieldName.isEmpty()) {
            // Surrounding spaces are trimmed before the lookup; a blank or null name skips this
            // check, so a save without grouping is allowed.
            GroupingDescriptor groupingDescriptor = groupingProvider.getGroupingDescriptor(groupingFieldName.trim());
            if (groupingDescriptor == null) {
                String message = i18nHelper.getText("requirement-chart-data.errors.invalid-grouping-field");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
            }
        }

        Issue testPlan;
        try {
            // The returned version is not kept. The call is made for its check: a
            // ChartPriorityException from it ends the request with that exception's status and
            // message.
            parameterUtil.getVersion(versionId);
            // Resolves the key as a test plan issue, or null when nothing comes back. A
            // ChartPriorityException from this lookup is answered in the same way as for the
            // version.
            testPlan = parameterUtil.getIssue(testPlanKey, RavenIssueType.TESTPLAN)
                    .orElse(null);

        } catch (ChartPriorityException e) {
            return ResponseHelper.errorResponse(e.status, e.errorMessage);
        }

        // make sure we have a test plan for the test plan execution scope
        if (GadgetTitleParameter.fromName(execScope) == GadgetTitleParameter.TEST_PLAN && testPlan == null) {
            String message = i18nHelper.getText("requirement-chart-data.errors.test-plan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // The dynamic filters are stored as the raw first value of the filtersValue form field.
        final String filtersValue = IssueFilterDialogRequestParserUtil.getFirstFormParameter(httpServletRequest, "filtersValue");

        // Saving runs only after every check above has passed, so a rejected request changes no
        // stored preference.
        final Optional<String> saveError = savePreferences(execScope, versionId, testPlanKey, environment, groupingFieldName,
                flattenRequirements, projectListOperationResult.get(), beginDate, endDate, filtersValue);
        if (saveError.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, saveError.get());
        }

        // The success response carries no body and is marked not to be cached.
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();

    }

    /**
     * Sends the validated values to the global or per-project save according to the multi-project
     * switch. It returns the message of a failed save, or empty on success.
     */
    private Optional<String> savePreferences(final String execScope, final Long versionId, final String testPlanKey, final String environment, final String groupingFieldName,
                                             final Boolean flattenRequirements, final List<Project> projects, final DateTime fromDate, final DateTime toDate, final String filtersValue) {

        if (reportService.isMultiProjectEnabled()) {
            return savePreferencesForProjects(projects, execScope, versionId, testPlanKey, environment, groupingFieldName,
                    flattenRequirements, filtersValue, fromDate, toDate);
        } else {
            // Single-project mode stores under the first resolved project only and needs a
            // non-empty list.
            return savePreferencesForProject(projects.get(0), execScope, versionId, testPlanKey, environment, groupingFieldName,
                    flattenRequirements, filtersValue, fromDate, toDate);
        }

    }

    /**
     * Day chart for mobile clients; the report filters are rebuilt from {@code jql}.
     */
    @GET
    @Path("/day/mobile")
    public Response getMobileDayChart(@QueryParam("projectId") Long projectId,
                                      @QueryParam("execScope") String executionScope,
                                      @QueryParam("version") Long versionIdS,
                                      @QueryParam("testPlan") String testPlanKey,
                                      @QueryParam("environment") String environmentS,
                                      @QueryParam("groupingField") String groupingFieldName,
                                      @QueryParam("flattenRequirements") Boolean flattenRequirements,
                                      @QueryParam("day") String dateS,
                                      @QueryParam("toDate") String toDate,
                                      @QueryParam("isCalculated") Boolean isCalculated,
                                      @QueryParam("jql") String jql) {

        // The mobile variant takes exactly one project from projectId, and an unknown id is
        // reported with that id in the message.
        final Optional<Project> projectOpt = reportService.getProject(projectId);
        if (!projectOpt.isPresent()) {
            String message = i18nHelper.getText("requirement-chart-data.errors.project-notfound", projectId);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // The filter values, their JQL and the save flag are all derived from the jql parameter
        // instead of from form fields.
        return buildDayChartResponse(
                executionScope,
                versionIdS,
                testPlanKey,
                environmentS,
                groupingFieldName,
                flattenRequirements,
                dateS,
                toDate,
                isCalculated,
                Collections.singletonList(projectOpt.get()),
                IssueFilterDialogRequestParserUtil.getFilterValuesFromJql(jql, projectOpt.get()));
    }

    /**
     * Day chart; the report filters are read from the request form.
     * <p>
     * Dates come as strings in the format of {@link RequirementChartDataProvider#DATE_FORMAT}.
     * {@code groupingField} is required and selects the second level of the chart (requirement/groupingField).
     */
    @POST
    @Path("/day")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getDayChart(@QueryParam("projectId") Long projectId,
                                @QueryParam("execScope") String executionScope,
                                @QueryParam("version") Long versionIdS,
                                @QueryParam("testPlan") String testPlanKey,
                                @QueryParam("environment") String environmentS,
                                @QueryParam("groupingField") String groupingFieldName,
                                @QueryParam("flattenRequirements") Boolean flattenRequirements,
                                @QueryParam("day") String dateS,
                                @QueryParam("toDate") String toDate,
                                @QueryParam("isCalculated") Boolean isCalculated) {

        // The desktop variant may cover several projects, resolved from the request and projectId.
        final OperationResult<List<Project>> projectListOperationResult = reportService.getProjectsFromRequest(httpServletRequest, projectId);
        if (projectListOperationResult.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, projectListOperationResult.getMessage());
        }

        return buildDayChartResponse(
                executionScope,
                versionIdS,
                testPlanKey,
                environmentS,
                groupingFieldName,
                flattenRequirements,
                dateS,
                toDate,
                isCalculated,
                projectListOperationResult.get(),
                IssueFilterDialogRequestParserUtil.getFilterValuesFromRequest(httpServletRequest, uriInfo, projectListOperationResult.get()));
    }

    /**
     * Shared by both day chart endpoints. It checks the parameters in this order: grouping field,
     * start day, execution scope, archived test plan, end date. It then may record the selected
     * chart, builds the chart key, may clear stored progress and returns the chart data. Every
     * failed check returns a 400.
     */
    private Response buildDayChartResponse(final String executionScope, final Long versionIdS, final String testPlanKey, final String environmentS,
                                           final String groupingFieldName, final Boolean flattenRequirements, final String dateS,
                                           final String toDate, final Boolean isCalculated, final List<Project> projects,
                                           final IssueFilterDialogRequestParserUtil.ReportFilterValues reportFilterValues) {
        DateTime date;
        // Assigned only after the start day and the execution scope have passed their checks.
        DateTime endDate = null;
        // Maps the execScope text to the kind of scope; findExecutionScope only builds a scope for
        // the test plan and version kinds.
        GadgetTitleParameter gadgetTitleParameter = GadgetTitleParameter.fromName(executionScope);
        // Null flags count as false.
        final Boolean flattenRequirementsCleaned = BooleanUtils.toBooleanDefaultIfNull(flattenRequirements, false);
        final Boolean isCalculatedCleaned = BooleanUtils.toBooleanDefaultIfNull(isCalculated, false);

        TestEnvironment environment;
        // Without an environment parameter the default environment is used, so omitting it never
        // fails here.
        if (environmentS == null) {
            environment = TestEnvironment.defaultEnvironment();
        } else {
            environment = TestEnvironment.fromName(environmentS);
        }

        GroupingDescriptor groupingField = null;
        if (groupingFieldName != null && !groupingFieldName.isEmpty()) {
            groupingField = groupingProvider.getGroupingDescriptor(groupingFieldName.trim());
        }

        // Unlike the save endpoint, grouping is required here: a missing, blank or unknown name
        // all give the invalid-grouping-field error.
        if (groupingField == null) {
            String message = i18nHelper.getText("requirement-chart-data.errors.invalid-grouping-field");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        try {
            // The day parameter is the start of the range and must match DATE_FORMAT.
            date = RequirementChartDataProvider.DATE_FORMAT.parseDateTime(dateS);
        } catch (IllegalArgumentException e) {
            LOG.error("Error parsing date.", e);
            String message = i18nHelper.getText("requirement-chart-data.errors.invalid-datespan");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // An empty result covers an unsupported scope kind, a missing test plan key and a lookup
        // that threw ChartPriorityException; all three give the same invalid-exec-scope message.
        Optional<RequirementScope> executionScopeOptional = findExecutionScope(versionIdS, testPlanKey, environment, gadgetTitleParameter);

        if (!executionScopeOptional.isPresent()) {
            LOG.error("Execution Scope cannot be null");
            String message = i18nHelper.getText("requirement-chart-data.errors.invalid-exec-scope");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        final RequirementScope executionScope1 = executionScopeOptional.get();
        // Only a test plan scope can be rejected as archived; the cast is guarded by
        // isTestPlanScope.
        if (executionScope1.isTestPlanScope() && archivableEntityFilter.isArchived((TestPlanScope) executionScope1)) {
            String message = i18nHelper.getText("raven-archiving.execution-scope.test-plan-archived", ((TestPlanScope) executionScope1).getTestPlan().getKey());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // toDate is checked after the scope. A request with both a bad scope and no end date
        // therefore reports the scope error.
        if (toDate == null) {
            LOG.error("Finish Date cannot be null");
            String message = i18nHelper.getText("common-finish-date.not-valid");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        try {
            endDate = RequirementChartDataProvider.DATE_FORMAT.parseDateTime(toDate);
        } catch (IllegalArgumentException e) {
            LOG.error("Error parsing date.", e);
            // Unlike the start day, a malformed end date returns the formatter's exception message
            // rather than a translated text.
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }

        //Check if we want to save the chart as a user preference
        if (reportFilterValues.isSaveUserPreferences()) {
            if (reportService.isMultiProjectEnabled())
                resetChartPreferences();
            else
                saveChartPreference(projects.get(0));
        }

        // The filters key is passed on to the data provider below as well as used for the chart
        // key.
        String filtersKey = String.format(
                FILTERS_FORMAT,
                reportFilterValues.getFilterValues());

        // The key combines the filters key, the scope's text form, the start day as a local date
        // (yyyy-MM-dd) and the raw toDate string. getNumberOfDays builds its key from the same
        // four kinds of parts, so it finds this chart's progress only when those parts agree.
        String chartKey = requirementChartDataProvider.buildChartKey(
                filtersKey,
                executionScope1.toString(),
                date.toLocalDate().toString(),
                toDate);

        // clear the stored generation progress of this chart
        if (isCalculatedCleaned) {
            // Runs before the data request below, so progress stored for an earlier run of the
            // same key is gone when this one starts.
            ravenConfiguration.removeChartProgress(chartKey);
        }

        // The provider receives the projects, scope, grouping, flatten flag, both dates, the
        // filters' JQL, the filters key and the search type.
        return Response
                .ok(requirementChartDataProvider.getChartDataForProjectsByDateRange(projects, executionScope1, groupingField,
                        flattenRequirementsCleaned, date, endDate, reportFilterValues.getJql(), filtersKey,
                        reportFilterValues.getSearchType()))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Builds the execution scope for the test plan or version kinds and returns empty for any
     * other kind, for a test plan scope without a key, or when a lookup throws
     * ChartPriorityException.
     */
    private Optional<RequirementScope> findExecutionScope(
            final Long versionIdS,
            final String testPlanKey,
            final TestEnvironment environment,
            final GadgetTitleParameter gadgetTitleParameter) {

        RequirementScope executionScope = null;
        try {

            // Both lookups run whatever the scope kind, so a bad version or test plan parameter
            // can empty the result even when that value is not used by the chosen scope.
            final Version version = parameterUtil.getVersion(versionIdS)
                    .orElse(null);
            final Issue testPlan = parameterUtil.getIssue(testPlanKey, RavenIssueType.TESTPLAN)
                    .orElse(null);

            if (gadgetTitleParameter == GadgetTitleParameter.TEST_PLAN) {
                // Only the absence of a key is checked here. A key that resolves to no issue still
                // reaches the factory, with a null test plan.
                if (testPlanKey == null) {
                    return Optional.empty();
                }
                executionScope = testExecutionScopeFactory.createTestPlanScope(testPlan, environment);
            } else if (gadgetTitleParameter == GadgetTitleParameter.VERSION) {
                // The version may be null when no version id was sent; the factory decides what
                // that means.
                executionScope = testExecutionScopeFactory.createVersionScope(version, environment);
            }
        } catch (ChartPriorityException e) {
            // The exception is logged and swallowed, so callers see only an empty result.
            LOG.error("Error getting execution scope", e);
        }

        if (executionScope == null) {
            return Optional.empty();
        }

        return Optional.of(executionScope);
    }

    /**
     * Gets the generation progress of a chart (whether it is still being generated and the value to show in
     * the loading bar) and the number of days it covers.
     * If {@code isToRemoveEntry} is set, the stored progress is removed instead.
     */
    @POST
    @Path("/numberDays")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getNumberOfDays(@QueryParam("projectId") Long projectId,
                                    @QueryParam("execScope") String executionScope,
                                    @QueryParam("environment") String environmentS,
                                    @QueryParam("startDate") String startDate,
                                    @QueryParam("toDate") String toDate,
                                    @QueryParam("savedFilter") String savedFilter,
                                    @QueryParam("version") Long versionIdS,
                                    @QueryParam("testPlan") String testPlanKey,
                                    @QueryParam("groupingField") String groupingFieldName,
                                    @QueryParam("flattenRequirements") Boolean flattenRequirements,
                                    @QueryParam("day") String dateS,
                                    @QueryParam("isToRemoveEntry") Boolean isToRemoveEntry) {
        // By default the endpoint reports progress; removal happens only when isToRemoveEntry is
        // true.
        Boolean isToRemoveEntryClean = BooleanUtils.toBooleanDefaultIfNull(isToRemoveEntry, false);

        TestEnvironment environment;
        // Same environment defaulting as the day chart, so both build matching scope text.
        if (environmentS == null) {
            environment = TestEnvironment.defaultEnvironment();
        } else {
            environment = TestEnvironment.fromName(environmentS);
        }

        // An empty scope name is rejected before any lookup; an unknown non-empty name still
        // reaches findExecutionScope and fails there.
        if (StringUtils.isEmpty(executionScope)) {
            String message = i18nHelper.getText("requirement-chart-data.errors.invalid-exec-scope");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // Unlike the day chart, the key's filter part is the raw filtersValue form field, wrapped
        // in FILTERS_FORMAT.
        final String filters = IssueFilterDialogRequestParserUtil.getFirstFormParameter(httpServletRequest, "filtersValue");

        String chartKey = String.format(
                FILTERS_FORMAT,
                filters);

        Optional<RequirementScope> executionScopeOptional = findExecutionScope(versionIdS, testPlanKey,
                environment, GadgetTitleParameter.fromName(executionScope));

        if (!executionScopeOptional.isPresent()) {
            LOG.error("Execution Scope cannot be null");
            String message = i18nHelper.getText("requirement-chart-data.errors.invalid-exec-scope");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // Reduces startDate to its local date text so it has the same form as the day part of the
        // chart key. This parse is not guarded, so a malformed startDate surfaces as the
        // formatter's IllegalArgumentException.
        final String startDay = RequirementChartDataProvider.DATE_FORMAT.parseDateTime(startDate).toLocalDate().toString();

        chartKey = requirementChartDataProvider.buildChartKey(
                chartKey,
                executionScopeOptional.get().toString(),
                startDay,
                toDate);

        // Removal answers with an empty 200 and does not compute or return progress.
        if (isToRemoveEntryClean) {
            ravenConfiguration.removeChartProgress(chartKey);
            return Response.ok().build();
        } else {
            final MapBuilder<Object, Object> mapBuilder = MapBuilder.newBuilder();
            // Counts both end days: a toDate three days after the start day gives 3 + 1 = 4.
            // toDate is parsed with ISO parsing here rather than DATE_FORMAT, so it must be in an
            // ISO date form.
            final long diffDays = Days.daysBetween(DateTime.parse(startDay), DateTime.parse(toDate)).getDays() + 1;
            // The pair's key says whether generation is still running and its value is the current
            // progress count, shown against the day total as the maximum.
            final Pair<Boolean, Number> modeValuePair = ravenConfiguration.getChartProgress(chartKey);

            mapBuilder.add("isGenerating", modeValuePair.getKey());
            mapBuilder.add("value", modeValuePair.getValue());
            mapBuilder.add("max", diffDays);

            return Response.ok(mapBuilder.toMap()).build();
        }
    }

    /**
     * Fills the start and end date with default values in case they weren't provided
     */
    private void applyDefaultDates(@Nonnull RequirementScopePreferences requirementScopePreferences) {
        // Number of days a default range should cover, counting today.
        int maxDaysToDisplay = ravenConfiguration.getDefaultChartDays();
        if (requirementScopePreferences.getFromDate() == null)
            requirementScopePreferences.setFromDate(RequirementChartDataProvider.DATE_FORMAT.print(DateTime.now().minusDays(maxDaysToDisplay - 1)));
        if (requirementScopePreferences.getToDate() == null)
            requirementScopePreferences.setToDate(RequirementChartDataProvider.DATE_FORMAT.print(DateTime.now()));
    }


    @NotNull
    private RequirementScopePreferences getProjectPreferences(ApplicationUser loggedInUser, Project project) {
        return ravenUserPreferences.getRequirementScopePreferences(loggedInUser, project);
    }

    @NotNull
    private String getProjectDynamicFilters(ApplicationUser loggedInUser, Project project) {
        return ravenUserPreferences.getDynamicFilters(loggedInUser, project);
    }

    @NotNull
    private RequirementScopePreferences getUserPreferences(ApplicationUser loggedInUser) {
        return ravenUserPreferences.getGlobalRequirementScopePreferences(loggedInUser);
    }

    @NotNull
    private String getUserDynamicFilters(ApplicationUser loggedInUser) {
        return ravenUserPreferences.getGlobalDynamicFilters(loggedInUser);
    }

    /**
     * Stores CHART_ID as the user's selected chart at user level, with no project attached; used
     * in multi-project mode.
     */
    private void resetChartPreferences() {
        ravenUserPreferences.setSelectedChart(UserUtil.getLoggedInUser(), CHART_ID);
    }

    /**
     * Stores CHART_ID as the user's selected chart for one project; used in single-project mode.
     */
    private void saveChartPreference(Project project) {
        ravenUserPreferences.setSelectedChartForProject(UserUtil.getLoggedInUser(), project, CHART_ID);
    }

    /**
     * Saves the scope, including every project id, and the dynamic filters to the user's global
     * preferences, replacing what was stored before. It returns a message only when no user is
     * logged in.
     */
    private Optional<String> savePreferencesForProjects(final List<Project> projects, final String execScope, final Long versionId, final String testPlanKey,
                                                        final String environment, final String groupingFieldName, final boolean flattenRequirements,
                                                        final String filtersValue, final DateTime fromDate, final DateTime toDate) {

        final Optional<ApplicationUser> loggedInUser = UserUtil.getLoggedInUserOpt();

        if (!loggedInUser.isPresent()) {
            LOG.error("Error building filters values. Logged in user is not present");
            return Optional.of(i18nHelper.getText("common-report-error-saving-preferences"));
        }

        // The builder starts with the fields that are always stored; optional fields are added
        // below only when present.
        final RequirementScopePreferences.Builder requirementScopePreferencesBuilder = new RequirementScopePreferences()
                .builder()
                .executionScope(execScope)
                .environment(environment)
                .groupingField(groupingFieldName)
                .flattenRequirements(flattenRequirements);

        // Project ids are stored in the order given, without removing duplicates.
        requirementScopePreferencesBuilder.projects(projects.stream().map(Project::getId).collect(Collectors.toList()));

        // A missing version leaves the field unset rather than storing an empty value.
        if (versionId != null) {
            requirementScopePreferencesBuilder.version(Long.toString(versionId));
        }

        // The plan is stored as an IssueBean only when the key resolves to an issue.
        final Optional<Issue> testPlan = Optional.ofNullable(issueManager.getIssueObject(testPlanKey));
        testPlan.ifPresent(value -> requirementScopePreferencesBuilder.testPlan(toIssueBean(value)));

        // Dates are written back in DATE_FORMAT, so a later read and parse gives the same day.
        requirementScopePreferencesBuilder.fromDate(Optional.ofNullable(fromDate)
                .map(RequirementChartDataProvider.DATE_FORMAT::print)
                .orElse(null));

        requirementScopePreferencesBuilder.toDate(Optional.ofNullable(toDate)
                .map(RequirementChartDataProvider.DATE_FORMAT::print)
                .orElse(null));

        // Scope and filters are written by two separate calls, one after the other.
        ravenUserPreferences.setGlobalRequirementScopePreferences(loggedInUser.get(), requirementScopePreferencesBuilder.build());
        ravenUserPreferences.setGlobalDynamicFilters(loggedInUser.get(), filtersValue);

        return Optional.empty();
    }

    /**
     * Same as the global save, but stored under one project and without a project id list.
     * Multi-project and single-project preferences are therefore kept apart.
     */
    private Optional<String> savePreferencesForProject(final Project project, final String execScope, final Long versionId, final String testPlanKey,
                                                       final String environment, final String groupingFieldName, final boolean flattenRequirements,
                                                       final String filtersValue, final DateTime fromDate, final DateTime toDate) {

        final Optional<ApplicationUser> loggedInUser = UserUtil.getLoggedInUserOpt();

        if (!loggedInUser.isPresent()) {
            LOG.error("Error building filters values. Logged in user is not present");
            return Optional.of(i18nHelper.getText("common-report-error-saving-preferences"));
        }

        final RequirementScopePreferences.Builder requirementScopePreferencesBuilder = new RequirementScopePreferences()
                .builder()
                .executionScope(execScope)
                .environment(environment)
                .groupingField(groupingFieldName)
                .flattenRequirements(flattenRequirements);

        if (versionId != null) {
            requirementScopePreferencesBuilder.version(Long.toString(versionId));
        }

        final Optional<Issue> testPlan = Optional.ofNullable(issueManager.getIssueObject(testPlanKey));
        testPlan.ifPresent(value -> requirementScopePreferencesBuilder.testPlan(toIssueBean(value)));

        requirementScopePreferencesBuilder.fromDate(Optional.ofNullable(fromDate)
                .map(RequirementChartDataProvider.DATE_FORMAT::print)
                .orElse(null));

        requirementScopePreferencesBuilder.toDate(Optional.ofNullable(toDate)
                .map(RequirementChartDataProvider.DATE_FORMAT::print)
                .orElse(null));

        ravenUserPreferences.setRequirementScopePreferences(loggedInUser.get(), project, requirementScopePreferencesBuilder.build());
        ravenUserPreferences.setDynamicFilters(loggedInUser.get(), project, filtersValue);

        return Optional.empty();

    }

    /**
     * A missing issue type gives an empty icon URL rather than failing while the bean is built.
     */
    private String getIssueTypeIconUrl(IssueConstant issueType) {
        if (issueType == null) {
            return "";
        }
        return issueType.getIconUrl();
    }

    /**
     * Turns a test plan key into an IssueBean. It returns null when the key is null or the lookup
     * finds no issue.
     */
    @Nullable
    private IssueBean getIssueBeanById(String testPlanKey) {
        return Optional.ofNullable(testPlanKey).map(issueManager::getIssueObject)
                .map(this::toIssueBean)
                .orElse(null);
    }

    private IssueBean toIssueBean(final Issue issue) {
        // The self link joins the REST base URL, "issue/" and the numeric id; an issue with id
        // 10001 gives the base followed by issue/10001.
        String selfUrl = jiraBaseUrls.restApi2BaseUrl() + "issue/" + issue.getId();
        return new IssueBean(issue.getId(), issue.getKey(), issue.getSummary(), selfUrl, getIssueTypeIconUrl(issue.getIssueType()));
    }

}
