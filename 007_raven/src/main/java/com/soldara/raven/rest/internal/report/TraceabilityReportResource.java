/*
 * Serves the traceability report over REST. It stores and reads a per-user "how to read" toggle,
 * returns the filter values the report screen starts from, and builds pages of requirement report
 * data. Filter values come either from saved preferences (getFilterValues) or straight from query
 * parameters (getFilterValuesFromQueryParam); in both, the saved scope is turned into a JSON
 * string with Gson inside a CoverageFilterBean. The two report endpoints resolve projects and
 * filter values in different ways, then share buildReportResponse, which validates the input, may
 * save the scope and then asks the data provider for the page.
 * reportService.isMultiProjectEnabled() decides whether scope is read and saved per user across
 * projects or per user and project.
 */
package com.soldara.raven.rest.internal.report;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.gson.Gson;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.RequirementScopePreferences;
import com.soldara.raven.reports.traceability.beans.TraceabilityReportDataBean;
import com.soldara.raven.reports.traceability.service.TraceabilityReportDataProvider;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.rest.api.v1.test.beans.IssueBean;
import com.soldara.raven.rest.internal.ParameterUtil;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.report.beans.CoverageFilterBean;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.util.IssueFilterDialogRequestParserUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.XrayJSONUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Collections.singletonList;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static java.util.stream.Stream.of;

/**
 * Class-level JSON consume and produce settings apply to every method unless a method overrides
 * them, as getRequirements does for form-encoded input.
 */
@Path("/report/traceability")
@Consumes({"application/json"})
@Produces({"application/json"})
public class TraceabilityReportResource {
    private static final Logger log = LoggerFactory.getLogger(TraceabilityReportResource.class);

    // Name of the JSON body field that setHowToRead reads; it is public, so other code can build
    // the same body.
    public static final String HOW_TO_READ_KEY = "howToRead";
    // Used in two ways: as the parameter name given to execScope validation, and as the execScope
    // value that turns on the test-plan checks in buildReportResponse.
    private final String TEST_PLAN_KEY = "testPlan";
    // Report key under which the last opened report is remembered or cleared for the user.
    private static final String TRACEABILITY_PREFERENCE_KEY = "xray-report-traceability-matrix";
    private final ArchivableEntityFilter archivableEntityFilter;
    private final I18nHelper i18nHelper;
    private final IssueManager issueManager;
    // Holds scope, dynamic filters and last-report state; userPreferences, of the same type, is
    // used only for the how-to-read toggle.
    private final RavenUserPreferences preferences;
    private final JiraBaseUrls jiraBaseUrls;
    private final RavenUserPreferences userPreferences;
    private final TraceabilityReportDataProvider reportDataProvider;
    private final ParameterUtil parameterUtil;
    private final ReportService reportService;
    // One instance shared by all requests; it turns RequirementScopePreferences into the JSON
    // string stored via setScope.
    private final Gson gson = new Gson();
    // Injected by JAX-RS for each request; getRequirements passes it with request when reading
    // filter values.
    @Context
    private UriInfo uriInfo;
    // getRequirements reads both its projects and its filter values from this request.
    @Context
    private HttpServletRequest request;

    public TraceabilityReportResource(ArchivableEntityFilter archivableEntityFilter, I18nHelper i18nHelper, IssueManager issueManager, RavenUserPreferences preferences,
                                      JiraBaseUrls jiraBaseUrls, RavenUserPreferences userPreferences, final TraceabilityReportDataProvider reportDataProvider,
                                      ParameterUtil parameterUtil, ReportService reportService) {
        this.archivableEntityFilter = archivableEntityFilter;
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.preferences = preferences;
        this.jiraBaseUrls = jiraBaseUrls;
        this.userPreferences = userPreferences;
        this.reportDataProvider = reportDataProvider;
        this.parameterUtil = parameterUtil;
        this.reportService = reportService;
    }

    // Reads the howToRead field, maps it to the enum with valueOf and stores it for the logged-in
    // user. A name that is not a constant raises IllegalArgumentException, which is only logged,
    // so the reply is 200 with the body echoed either way and the status never shows a rejected
    // value.
    @POST
    @Path("/setHowToRead")
    public Response setHowToRead(String body) {
        try {
            // valueOf is case-sensitive and needs the exact constant name.
            RavenUserPreferences.HowToReadMode howToReadMode = RavenUserPreferences.HowToReadMode.valueOf(XrayJSONUtils.getFieldFromRequestBody(body, HOW_TO_READ_KEY));
            userPreferences.setHowToRead(UserUtil.getLoggedInUser(), howToReadMode);
        } catch (IllegalArgumentException e) {
            log.error("Error setting how to read pref " + HOW_TO_READ_KEY + ". Values must be in (enabled, disabled)");
        }
        return Response.ok(body).build();
    }

    @GET
    @Path("/isHowToRead")
    public Response getHowToRead() {
        // True only when the stored string equals the name of enabled; any other value, including
        // nothing stored, gives false.
        return Response.ok(StringUtils.equals(RavenUserPreferences.HowToReadMode.enabled.name(), userPreferences.getHowToRead(UserUtil.getLoggedInUser()))).build();
    }


    // Builds filter values from the query parameters rather than from saved preferences, so a link
    // can carry its own scope. The checks run in this order: logged-in user, project lookup,
    // execScope validation. The first one that fails returns 400.
    @GET
    @Path("/filterValues/fromQueryParam")
    @Produces({"application/json"})
    public Response getFilterValuesFromQueryParam(@QueryParam("projectId") Long projectId,
                                                  @QueryParam("version") String version, @QueryParam("testPlan") String testPlan,
                                                  @QueryParam("execScope") String execScope, @QueryParam("environment") String environment,
                                                  @QueryParam("hideTestRuns") Boolean hideTestRuns,
                                                  @QueryParam("flattenRequirements") Boolean flattenRequirements,
                                                  @QueryParam("requirementStatuses") String requirementStatuses,
                                                  @QueryParam("field-project") List<Long> fieldProjects) {
        try {
            Optional<ApplicationUser> user = UserUtil.getLoggedInUserOpt();
            if (!user.isPresent()) {
                log.error("Error building filters values. Logged in user is null");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
            }

            // Resolves both the field-project ids and projectId; on success result.get() holds the
            // List<Project> cast below.
            OperationResult result = reportService.getProjectsByIds(fieldProjects, projectId);
            if (result.failed()) {
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getMessage());
            }

            // Any ValidationError returned ends the request as a 400 carrying its text.
            Optional<ValidationError> validationError = parameterUtil.validateExecScope(TEST_PLAN_KEY, execScope, testPlan);
            if (validationError.isPresent()) {
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, validationError.get().getError());
            }

            // Null Booleans default to false here. The testPlan key becomes an IssueBean, or null
            // when the key is absent or matches no issue.
            RequirementScopePreferences.Builder scopeBuilder = new RequirementScopePreferences()
                    .builder().execScope(execScope).version(version).environment(environment)
                    .testPlan(findIssueBean(testPlan)).flattenRequirements(BooleanUtils.toBooleanDefaultIfNull(flattenRequirements, false))
                    .hideTestRuns(BooleanUtils.toBooleanDefaultIfNull(hideTestRuns, false));
            // Projects are put in the scope only in multi-project mode, the same mode in which
            // buildUserProjectFilters reads them back.
            if (reportService.isMultiProjectEnabled()) {
                scopeBuilder.projects(fieldProjects);
            }

            // The unchecked cast relies on getProjectsByIds storing a List<Project> in the result.
            CoverageFilterBean filterBean = reportService.buildCoverageFilter((List<Project>) result.get(), false);
            filterBean.setScope(gson.toJson(scopeBuilder.build()));

            return Response.ok(filterBean).build();
        } catch (DataAccessException e) {
            log.error("Error searching for filters values", e);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }
    }

    // Returns filter values from saved preferences. A missing user or an unknown projectId gives
    // 400. Multi-project mode uses the user-wide scope; otherwise the scope saved for this one
    // project is used.
    @GET
    @Path("/filterValues")
    @Produces({"application/json"})
    public Response getFilterValues(@QueryParam("projectId") Long projectId) {
        Optional<ApplicationUser> user = UserUtil.getLoggedInUserOpt();
        if (!user.isPresent()) {
            log.error("Error building filters values. Logged in user is null");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        Optional<Project> project = reportService.findProject(projectId);

        if (!project.isPresent()) {
            log.error("Error building filters values. Project is null");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        if (reportService.isMultiProjectEnabled()) {
            return Response.ok(buildUserProjectFilters(user.get(), project.get())).build();
        }
        return Response.ok(buildProjectFilters(project.get(), user.get())).build();
    }

    // Single-project mode: builds a coverage filter for just this project, with the scope and
    // dynamic filters the user saved for it.
    private CoverageFilterBean buildProjectFilters(Project project, ApplicationUser user) {
        CoverageFilterBean filterBean = reportService.buildCoverageFilter(singletonList(project), false);
        RequirementScopePreferences scope = preferences.getProjectRequirementScope(user, project);
        filterBean.setScope(gson.toJson(scope));

        filterBean.setDynamicFilters(preferences.getProjectDynamicFilters(user, project));

        return filterBean;
    }

    // Multi-project mode: projects come from the user-wide saved scope. distinct drops repeated
    // ids and ids with no project found are dropped, so saved ids [10, 10, 99] with 99 unknown
    // yield only project 10. The list can end up empty.
    private CoverageFilterBean buildUserProjectFilters(ApplicationUser user, Project project) {
        RequirementScopePreferences scope = getScopePreferences(user);

        // falls back to the given project when no projects are stored in the user's scope
        List<Project> projectList = ofNullable(scope.getProjects())
                .orElseGet(() -> singletonList(project.getId()))
                .stream()
                .distinct()
                .map(reportService::findProject)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(toList());

        // Passes true here, while every other buildCoverageFilter call in this class passes false.
        CoverageFilterBean filterBean = reportService.buildCoverageFilter(projectList, true);
        filterBean.setScope(gson.toJson(scope));

        filterBean.setDynamicFilters(getDynamicFilters(user));
        return filterBean;
    }

    // @NotNull marks the stored scope as expected to be non-null, which buildUserProjectFilters
    // relies on when it calls getProjects.
    @NotNull
    private RequirementScopePreferences getScopePreferences(ApplicationUser user) {
        return preferences.getRequirementScope(user);
    }

    // User-wide dynamic filters string; the per-project variant is read in buildProjectFilters.
    @NotNull
    private String getDynamicFilters(ApplicationUser user) {
        return preferences.getDynamicFilters(user);
    }


    // GET variant limited to exactly one project, given by projectId. Filter values are parsed
    // from the jql parameter against that project. An unknown project gives 400 with the id in the
    // message.
    @GET
    @Path("/requirements/mobile")
    @Produces({"application/json"})
    public Response getMobileRequirements(@QueryParam("version") String version, @QueryParam("sprint") String sprint, @QueryParam("testPlan") String testPlan, @QueryParam("projectId") Long projectId,
                                          @QueryParam("execScope") String execScope, @QueryParam("environment") String environment,
                                          @QueryParam("hideTestRuns") Boolean hideTestRuns, @QueryParam("jql") String jql,
                                          @QueryParam("withDetails") Boolean withDetails, @QueryParam("flattenRequirements") Boolean flattenRequirements,
                                          @QueryParam("requirementStatuses") String requirementStatuses, @QueryParam("start") int start, @QueryParam("pageSize") int pageSize) {

        Optional<Project> project = reportService.findProject(projectId);

        if (!project.isPresent()) {
            String error = i18nHelper.getText("requirement-chart-data.errors.project-notfound", projectId);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, error);
        }

        return buildReportResponse(version, testPlan, singletonList(project.get()), execScope, environment, hideTestRuns, flattenRequirements, requirementStatuses, start, pageSize,
                IssueFilterDialogRequestParserUtil.getFilterValuesFromJql(jql, project.get()));
    }

    // Form-POST variant: projects and filter values are both read from the servlet request, so the
    // report can span several projects. A failed project lookup returns its message as 400.
    @POST
    @Path("/requirements")
    @Produces({"application/json"})
    @Consumes({"application/x-www-form-urlencoded"})
    public Response getRequirements(@QueryParam("version") String version, @QueryParam("sprint") String sprint, @QueryParam("testPlan") String testPlan,
                                    @QueryParam("projectId") Long projectId, @QueryParam("execScope") String execScope, @QueryParam("environment") String environment,
                                    @QueryParam("hideTestRuns") Boolean hideTestRuns,
                                    @QueryParam("withDetails") Boolean withDetails, @QueryParam("flattenRequirements") Boolean flattenRequirements,
                                    @QueryParam("requirementStatuses") String requirementStatuses, @QueryParam("start") int start, @QueryParam("pageSize") int pageSize) {

        OperationResult result = reportService.getProjectsFromRequest(request, projectId);

        if (result.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getMessage());
        }

        // Same unchecked cast as in getFilterValuesFromQueryParam, used twice here.
        return buildReportResponse(version, testPlan, (List<Project>) result.get(), execScope, environment, hideTestRuns, flattenRequirements, requirementStatuses, start, pageSize,
                IssueFilterDialogRequestParserUtil.getFilterValuesFromRequest(request, uriInfo, (List<Project>) result.get()));
    }

    // Shared report path. In order it requires a logged-in user, parses the version, checks the
    // test plan when execScope is "testPlan", may save preferences, parses statuses and
    // environment, then fetches the page. Search and data access failures become a 400, and the
    // elapsed time is logged at debug level.
    private Response buildReportResponse(String version, String testPlan, List<Project> projects, String execScope, String environment, Boolean hideTestRuns, Boolean flattenRequirements, String requirementStatuses, int start, int pageSize, IssueFilterDialogRequestParserUtil.ReportFilterValues reportFilterValues) {
        final long currentTime = System.currentTimeMillis();
        try {

            Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();
            if (!loggedInUserOpt.isPresent()) {
                final String error = i18nHelper.getText("common.error.user-not-found");
                log.error("Logged in user not present.");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, error);
            }

            Long versionId;
            try {
                // Numeric text becomes a Long; anything else, null included, throws
                // NumberFormatException and gives null. For example "10200" gives 10200 and ""
                // gives null.
                versionId = new Long(version);
            } catch (NumberFormatException e) {
                versionId = null;
            }

            // Despite the name, this is true for every execScope except "testPlan", null included,
            // so the checks below run only when execScope is exactly "testPlan".
            final boolean isTestPlan = isNotDefaultTestPlan(execScope);
            // Looked up before the scope check because the issue, possibly null, is passed to the
            // data provider in every case.
            MutableIssue testPlanIssue = issueManager.getIssueObject(testPlan);
            if (!isTestPlan) {
                // Checks in order: an empty key gives 400, an unknown issue gives 404, an archived
                // plan gives 404.
                if (StringUtils.isEmpty(testPlan)) {
                    final String error = this.i18nHelper.getText("requirement-chart-data.errors.test-plan-required");
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, error);
                }
                if (testPlanIssue == null) {
                    final String error = this.i18nHelper.getText("requirement-chart-data.errors.test-plan-notfound", testPlan);
                    return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
                }
                if (archivableEntityFilter.isArchived(testPlanIssue)) {
                    final String error = this.i18nHelper.getText("raven-archiving.execution-scope.test-plan-archived", testPlan);
                    return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
                }
            }

            // Preferences are saved before any report data is fetched, so a save error aborts with
            // 400 and returns no report. version and testPlan are saved as the raw strings
            // received.
            if (reportFilterValues.isSaveUserPreferences()) {

                Optional<String> errors = savePreferences(projects, execScope, version, testPlan, environment, hideTestRuns, flattenRequirements, reportFilterValues.getFilterValues());

                if (errors.isPresent()) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errors.get());
                }
            }

            Set<RequirementStatus> requirementStatusesSet = parseRequirementStatuses(requirementStatuses);

            // "-1" selects the default environment
            TestEnvironment testEnvironment = ("-1".equals(environment)) ? TestEnvironment.getDefault() : TestEnvironment.fromName(environment);

            // The Boolean flags are passed as received and may be null. start and pageSize page
            // the results; as primitive query parameters they become 0 when absent.
            TraceabilityReportDataBean traceabilityReportData = reportDataProvider.getTraceabilityReportData(loggedInUserOpt.get(), versionId, testPlanIssue, projects, isTestPlan, testEnvironment,
                    flattenRequirements, requirementStatusesSet, reportFilterValues.getJql(), start, pageSize, hideTestRuns, reportFilterValues.getSearchType());

            final Response response = Response.ok(traceabilityReportData).build();
            log.debug("Time taken to generate traceability report {}", System.currentTimeMillis() - currentTime);
            return response;
        } catch (SearchException | DataAccessException e) {
            // Only the localized message is logged, with no stack trace.
            log.error(e.getLocalizedMessage());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }
    }

    // Blank input selects every RequirementStatus. Otherwise the text is split on "|": "A||B"
    // gives ["A", "", "B"], the empty piece is dropped and each name goes through valueByName. The
    // set removes repeats, so "A|A" yields one entry.
    private Set<RequirementStatus> parseRequirementStatuses(String requirementStatuses) {
        if (StringUtils.isBlank(requirementStatuses)) {
            return of(RequirementStatus.values()).collect(toSet());
        }

        return of(requirementStatuses
                .split("\\|"))
                .filter(StringUtils::isNotBlank)
                .map(RequirementStatus::valueByName)
                .collect(toSet());
    }

    // Records this project's traceability report as the current user's last opened report; used
    // only in single-project mode.
    private void rememberProjectReport(Project project) {
        preferences.saveLastProjectReport(UserUtil.getLoggedInUser(), project, TRACEABILITY_PREFERENCE_KEY);
    }

    // Multi-project counterpart: records the last report without a project.
    private void forgetReport() {
        preferences.saveLastReport(UserUtil.getLoggedInUser(), TRACEABILITY_PREFERENCE_KEY);
    }

    // Picks the storage by the multi-project flag. Single-project mode uses only the first
    // project, so projects must be non-empty on that branch.
    private Optional<String> savePreferences(List<Project> projects, String execScope, String version, String testPlan, String environment,
                                             Boolean hideTestRuns, Boolean flattenRequirements, String filterValues) {
        if (reportService.isMultiProjectEnabled()) {
            forgetReport();
            return saveProjectsScope(execScope, version, testPlan, environment, hideTestRuns, flattenRequirements, filterValues, projects);
        } else {
            rememberProjectReport(projects.get(0));
            return saveProjectScope(execScope, version, testPlan, environment, hideTestRuns, flattenRequirements, filterValues, projects.get(0));
        }
    }

    // Saves a user-wide scope that includes the list of project ids. Booleans are stored as
    // received and may be null, unlike the query-param path, which defaults them to false.
    private Optional<String> saveProjectsScope(String execScope, String version, String testPlan, String environment, Boolean hideTestRuns, Boolean flattenRequirements, String filterValues, List<Project> projects) {
        Optional<ApplicationUser> user = UserUtil.getLoggedInUserOpt();
        if (!user.isPresent()) {
            log.error("Error building filters values. Logged in user is not present");
            return Optional.of(i18nHelper.getText("common-report-error-saving-preferences"));
        }

        // Ids keep the order of the resolved project list.
        List<Long> projectIds = projects.stream().map(Project::getId).collect(toList());

        RequirementScopePreferences scopePreferences = new RequirementScopePreferences()
                .builder().execScope(execScope).environment(environment).testPlan(findIssueBean(testPlan))
                .version(version).hideTestRuns(hideTestRuns).flattenRequirements(flattenRequirements).projects(projectIds)
                .build();

        // Scope and dynamic filters are saved separately; buildUserProjectFilters reads both back.
        preferences.saveRequirementScope(user.get(), scopePreferences);
        preferences.saveDynamicFilters(user.get(), filterValues);
        return Optional.empty();
    }

    // Per-project storage: the scope carries no project ids because the project itself keys the
    // stored values.
    private Optional<String> saveProjectScope(String execScope, String version, String testPlan, String environment, Boolean hideTestRuns, Boolean flattenRequirements, String filterValues, Project project) {
        Optional<ApplicationUser> user = UserUtil.getLoggedInUserOpt();
        if (!user.isPresent()) {
            log.error("Error building filters values. Logged in user is not present");
            return Optional.of(i18nHelper.getText("common-report-error-saving-preferences"));
        }

        RequirementScopePreferences scopePreferences = new RequirementScopePreferences()
                .builder().execScope(execScope).environment(environment).testPlan(findIssueBean(testPlan))
                .version(version).hideTestRuns(hideTestRuns).flattenRequirements(flattenRequirements)
                .build();

        preferences.saveProjectRequirementScope(user.get(), project, scopePreferences);
        preferences.saveProjectDynamicFilters(user.get(), project, filterValues);
        return Optional.empty();
    }

    private String getIssueTypeIconUrl(IssueConstant issueType) {
        // A null issue type gives an empty icon URL instead of an exception.
        if (issueType == null) return "";
        return issueType.getIconUrl();
    }

    // Turns a key into an IssueBean. A null key stops before any lookup, and a key with no
    // matching issue also gives null.
    private IssueBean findIssueBean(String testplan) {
        return ofNullable(testplan)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(this::toIssueBean)
                .orElse(null);
    }

    private IssueBean toIssueBean(Issue issue) {
        // Self link is the REST API base plus "issue/" plus the numeric id; for id 10001 it ends
        // in "issue/10001".
        String self = jiraBaseUrls.restApi2BaseUrl() + "issue/" + issue.getId();
        return new IssueBean(issue.getId(), issue.getKey(), issue.getSummary(), self, getIssueTypeIconUrl(issue.getIssueType()));
    }

    // Also true for a null execScope, because StringUtils.equals(null, "testPlan") is false.
    private boolean isNotDefaultTestPlan(String execScope) {
        return !StringUtils.equals(execScope, TEST_PLAN_KEY);
    }
}
