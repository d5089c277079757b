/*
 * Serves the test runs report over REST. One endpoint runs the report either from filter query
 * parameters or from a saved filter. Others return the option lists and remembered selections that
 * fill the report's filter form, and a few read or write per-user display flags. Each report
 * request first resolves its projects through the report service, then stores the submitted
 * filters as the user's preferences before the data provider is queried. The filter-value
 * endpoints read those same preferences back, so what getTestRunsReport writes is what the form
 * shows next time. Invalid scope or project input, and the checked exceptions the data provider
 * declares, become JSON error responses with localized messages.
 */
package com.soldara.raven.rest.internal.report;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;
import com.soldara.raven.exception.InvalidTestRunException;
import com.soldara.raven.beans.user.UserBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.TestRunFiltersValuesBean;
import com.soldara.raven.preferences.beans.TestRunsReportPreferences;
import com.soldara.raven.reports.testruns.service.TestRunsReportDataProvider;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.SavedFilterResource;
import com.soldara.raven.rest.internal.project.beans.PriorityBean;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.project.PriorityService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.IssueTypeUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.PluginUtil;
import com.soldara.raven.util.UserUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoints under this path take their inputs as query parameters and answer with JSON bodies
 * built by Response.ok or ResponseHelper.errorResponse.
 */
@Path("/report/testrunsreport")
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class TestRunsReportResource {
    private static final Logger logger = LoggerFactory.getLogger(TestRunsReportResource.class);

    // The two filterScope values that getTestRunsReport accepts; any other value is rejected with
    // 400, and a null scope is treated as the first.
    private static final String FILTER_SCOPE_FILTER = "filter";
    private static final String FILTER_SCOPE_SAVED_FILTER = "saved_filter";
    // Sentinel savedFilter value meaning that no saved filter is chosen. It is normalised to null
    // before being stored, and in saved_filter scope it makes the report fall back to the
    // query-parameter filters.
    private static final String NO_SAVED_FILTER = "-1";
    // Stored as the user's last viewed report each time the report is generated.
    private static final String REPORT_ID = "xray-report-testruns";

    // Token a client may send as testRunAssignee or executedBy. The report query receives the
    // logged-in user's name instead, while the stored preference keeps the token so the form can
    // later show it as the current user.
    private static final String CURRENT_USER = "current_user";

    private final ProjectManager projectManager;
    // Runs the actual report queries; both report methods delegate here and only translate its
    // exceptions into responses.
    private final TestRunsReportDataProvider testRunsReportDataProvider;
    // Holds the per-user report preferences that getTestRunsReport writes and
    // getDefaultPreferences reads, plus the how-to-read mode.
    private final RavenUserPreferences ravenUserPreferences;
    private final UserManager userManager;
    private final UserBeanFactory userBeanFactory;
    private final TestStatusManager testStatusManager;
    private final SearchRequestManager searchRequestManager;
    private final I18nHelper i18nHelper;
    private final PriorityService priorityService;
    private final ReportService reportService;
    private final VersionManager versionManager;

    public TestRunsReportResource(ProjectManager projectManager,
                                  TestRunsReportDataProvider testRunsReportDataProvider,
                                  RavenUserPreferences ravenUserPreferences,
                                  UserManager userManager,
                                  UserBeanFactory userBeanFactory,
                                  TestStatusManager testStatusManager,
                                  SearchRequestManager searchRequestManager,
                                  I18nHelper i18nHelper,
                                  PriorityService priorityService,
                                  ReportService reportService,
                                  VersionManager versionManager) {
        this.projectManager = projectManager;
        this.testRunsReportDataProvider = testRunsReportDataProvider;
        this.ravenUserPreferences = ravenUserPreferences;
        this.userManager = userManager;
        this.userBeanFactory = userBeanFactory;
        this.testStatusManager = testStatusManager;
        this.searchRequestManager = searchRequestManager;
        this.i18nHelper = i18nHelper;
        this.priorityService = priorityService;
        this.reportService = reportService;
        this.versionManager = versionManager;
    }

    // Runs the report for the given projects and filters and returns one page of rows. Order
    // matters: projects are resolved and the scope is validated before anything is stored, then
    // preferences are saved, then the query runs, so a request that later fails in the provider
    // still updates the remembered filters. start, pageSize and the two flags are primitives, so
    // absent parameters arrive as 0 or false.
    @GET
    @Path("/testruns")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunsReport(@QueryParam("projectId") Long projectId,
                                      @QueryParam("filterScope") String filterScope,
                                      @QueryParam("savedFilter") String savedFilter,
                                      @QueryParam("testPlan") String testPlan,
                                      @QueryParam("fixVersion") String fixVersion,
                                      @QueryParam("revision") String revision,
                                      @QueryParam("testContains") String testContains,
                                      @QueryParam("testExecutionContains") String testExecutionContains,
                                      @QueryParam("testRunAssignee") String testRunAssignee,
                                      @QueryParam("executedBy") String executedBy,
                                      @QueryParam("testRunStatus") String testRunStatus,
                                      @QueryParam("testPriority") String testPriority,
                                      @QueryParam("testComponent") String testComponent,
                                      @QueryParam("testEnvironment") String testEnvironment,
                                      @QueryParam("start") int start,
                                      @QueryParam("projects") String projects,
                                      @QueryParam("pageSize") int pageSize,
                                      //Add option to show custom field in the report
                                      @QueryParam("showCustomFields") boolean showCustomFields,
                                      //Add option to show iterations progress
                                      @QueryParam("showIterationsProgress") boolean showIterationsProgress)
    {

        // A missing scope becomes filter, so a request without filterScope runs directly on the
        // query-parameter filters.
        filterScope = filterScope == null ? FILTER_SCOPE_FILTER : filterScope; //default for filter scope is filter

        // get projects
        OperationResult<List<Project>> projectsResult = reportService.getProjects(projectId, projects);

        // A failed project lookup stops the request before preferences are touched; the service's
        // message is both logged and returned.
        if(projectsResult.failed()) {
            logger.error(projectsResult.getMessage());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, projectsResult.getMessage());
        }

        // Keys of the resolved projects. These keys, not projectId, scope the filter-based query
        // and are stored in the preferences.
        List<String> projectKeys = projectsResult.get().stream().map(Project::getKey).collect(Collectors.toList());

        // Checked after project resolution, so a request with both bad projects and a bad scope
        // reports the project error.
        if (!filterScope.equals(FILTER_SCOPE_FILTER) && !filterScope.equals(FILTER_SCOPE_SAVED_FILTER)) {
            logger.error(i18nHelper.getText("testruns-report-error-filterscope", filterScope));
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("testruns-report-error-filterscope", filterScope));
        }

        // The parsed copies are used only for the query; the raw values go into the preferences
        // bean below.
        String testRunAssigneeParsed = testRunAssignee;
        String executedByParsed = executedBy;

        // Null when nobody is logged in, in which case the current_user token is passed through to
        // the provider unchanged.
        ApplicationUser currentUser = UserUtil.getLoggedInUserOpt().orElse(null);
        if (StringUtils.equals(testRunAssignee, CURRENT_USER) && currentUser != null) {
            testRunAssigneeParsed = currentUser.getName();
        }

        if (StringUtils.equals(executedBy, CURRENT_USER) && currentUser != null) {
            executedByParsed = currentUser.getName();
        }

        // Example: a savedFilter of -1 or an absent one gives null here, while 10200 is kept as
        // is.
        String savedFilterPref = null;
        if (savedFilter != null && !savedFilter.equals(NO_SAVED_FILTER)) {
            savedFilterPref = savedFilter;
        }

        // Argument order differs from the request parameter order: executedBy comes after
        // testEnvironment and the project keys come last, so a new field must be placed at its
        // matching constructor position.
        TestRunsReportPreferences preferencesBean = new TestRunsReportPreferences(filterScope, savedFilterPref,
                                                testPlan, fixVersion, revision, testContains,
                                                testExecutionContains, testRunAssignee, testRunStatus,
                                                testPriority, testComponent, testEnvironment, executedBy, projectKeys);

        // Column flags are stored with the filters so that getTestRunColumnsVisibility can report
        // them later without the client resending them.
        preferencesBean.setShowCustomFields(showCustomFields);
        preferencesBean.setShowIterationsProgress(showIterationsProgress);

        // The storage slot must match getDefaultPreferences, which reads from the global or the
        // per-project slot under this same condition.
        if(reportService.isMultiProjectReportEnabled()) {
            this.ravenUserPreferences.setTestRunsReportPreferences(UserUtil.getLoggedInUser(), preferencesBean);
            this.ravenUserPreferences.setLastViewedReport(UserUtil.getLoggedInUser(), REPORT_ID);
        } else {
            // Single-project mode stores under the first resolved project; get(0) requires the
            // resolved list to be non-empty.
            Project firstProject = projectsResult.get().get(0);
            this.ravenUserPreferences.setProjectTestRunsReportPreferences(UserUtil.getLoggedInUser(), firstProject, preferencesBean);
            this.ravenUserPreferences.setProjectLastViewedReport(UserUtil.getLoggedInUser(), firstProject, REPORT_ID);
        }

        // Saved-filter scope without a real filter (null or -1) is handled like a plain filter
        // request. Example: saved_filter with savedFilter -1 goes to buildTestRunsResponse, while
        // saved_filter with 10200 goes to the saved-filter path.
        if (filterScope.equals(FILTER_SCOPE_FILTER) || (filterScope.equals(FILTER_SCOPE_SAVED_FILTER) && (savedFilter == null || savedFilter.equals(NO_SAVED_FILTER)))) {
            return buildTestRunsResponse(projectKeys, testPlan, fixVersion, revision, testContains, testExecutionContains, testRunAssigneeParsed, testRunStatus, testPriority, testComponent, testEnvironment, executedByParsed, start, pageSize, showCustomFields, showIterationsProgress);
        } else {
            // The saved-filter path receives projectId and the raw savedFilter string, not
            // projectKeys, so the projects parameter and the other filters do not narrow it.
            return generateReportFromSavedFilter(projectId, savedFilter, start, pageSize, showCustomFields, showIterationsProgress);
        }
    }

    // Passes the filters straight to the data provider and wraps its result in a 200. Each
    // exception caught here becomes a 500 with its own localized message; exceptions of any other
    // type propagate to the REST framework.
    private Response buildTestRunsResponse(final List<String> projectKeys,
                                           final String testPlan,
                                           final String fixVersion,
                                           final String revision,
                                           final String testContains,
                                           final String testExecutionContains,
                                           final String testRunAssignee,
                                           final String testRunStatus,
                                           final String testPriority,
                                           final String testComponent,
                                           final String testEnvironment,
                                           final String executedBy,
                                           final int start,
                                           final int pageSize,
                                           final boolean showCustomFields,
                                           final boolean showIterationsProgress) {
        try {
            final Object dataTable = testRunsReportDataProvider.getTestRunsReport(projectKeys,
                                                                   testPlan,
                                                                   fixVersion,
                                                                   revision,
                                                                   testContains,
                                                                   testExecutionContains,
                                                                   testRunAssignee,
                                                                   testRunStatus,
                                                                   testPriority,
                                                                   testComponent,
                                                                   testEnvironment,
                                                                   executedBy,
                                                                   start,
                                                                   pageSize,
                                                                   showCustomFields,
                                                                   showIterationsProgress);

            return Response.ok(dataTable).build();
        } catch (final SearchException searchException) {
            logger.error(i18nHelper.getText("testruns-report-error"), searchException);
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR,i18nHelper.getText("testruns-report-error"));
        } catch (final NoSuchElementException exception) {
            // Answered with the unexisting-status message and, unlike the other two cases, not
            // logged.
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR,i18nHelper.getText("testruns-report-error-unexistingtestrunstatus"));
        } catch (final InvalidTestRunException ire) {
            logger.error("An error occurred while generating the Test Runs report", ire);
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, i18nHelper.getText("testruns-report-error-invalidtestruns"));
        }
    }

    // Runs the report for the saved filter named by the savedFilter string. It catches only
    // SearchException and InvalidTestRunException, and the message for a SearchException includes
    // the saved filter value.
    private Response generateReportFromSavedFilter(Long projectId, String savedFilter, int start, int pageSize, boolean showCustomFields, boolean showIterationsProgress) {
        try {
            return Response.ok(testRunsReportDataProvider.getTestRunsReportFromSavedFilter(projectId, savedFilter, start, pageSize, showCustomFields, showIterationsProgress)).build();
        } catch (SearchException searchException) {
            logger.error(i18nHelper.getText("testruns-report-error-fromsavedfilters", savedFilter), searchException);
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, i18nHelper.getText("testruns-report-error-fromsavedfilters", savedFilter));
        } catch (InvalidTestRunException ire) {
            logger.error("An error occurred while generating the Test Runs report", ire);
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, i18nHelper.getText("testruns-report-error-invalidtestruns"));
        }
    }

    // Builds the filter form from the values in the URL instead of stored preferences, and stores
    // nothing. Because the preferences are passed explicitly, buildFilterValues skips its
    // fallback, so a missing filterScope stays null in the response instead of defaulting to
    // filter.
    @GET
    @Path("/filtervalues/fromQueryParam")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFilterValuesFromQueryParam(@QueryParam("projectId") Long projectId,
                                                  @QueryParam("filterScope") String filterScope,
                                                  @QueryParam("savedFilter") String savedFilter,
                                                  @QueryParam("testPlan") String testPlan,
                                                  @QueryParam("fixVersion") String fixVersion,
                                                  @QueryParam("revision") String revision,
                                                  @QueryParam("testContains") String testContains,
                                                  @QueryParam("testExecutionContains") String testExecutionContains,
                                                  @QueryParam("testRunAssignee") String testRunAssignee,
                                                  @QueryParam("executedBy") String executedBy,
                                                  @QueryParam("testRunStatus") String testRunStatus,
                                                  @QueryParam("testPriority") String testPriority,
                                                  @QueryParam("testComponent") String testComponent,
                                                  @QueryParam("testEnvironment") String testEnvironment,
                                                  @QueryParam("projects") String projects) {

        final OperationResult<List<Project>> projectsResult = reportService.getProjects(projectId, projects);

        // Unlike getTestRunsReport, the failure is returned without being logged.
        if(projectsResult.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, projectsResult.getMessage());
        }

        final TestRunsReportPreferences preferencesBean = buildPreferences(filterScope, savedFilter, testPlan, fixVersion, revision,
                testContains, testExecutionContains, testRunAssignee, executedBy, testRunStatus, testPriority, testComponent, testEnvironment,
                projectsResult.get().stream().map(Project::getKey).collect(Collectors.toList()));

        return Response.ok(buildFilterValues(projectsResult.get(), preferencesBean)).build();
    }

    // Returns filter options and the stored preferences for one project. The id arrives as a
    // string; its presence is checked here and the project's existence through the report service.
    @GET
    @Path("/filtervalues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFilterValues(@QueryParam("projectId") final String projectIdStr)
    {

        if (projectIdStr == null){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,i18nHelper.getText("testexecution-report-error-wrongprojectkey", projectIdStr));
        }

        final Optional<Project> projectOptional = reportService.getProject(Long.valueOf(projectIdStr));

        if (!projectOptional.isPresent()) {
           return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,i18nHelper.getText("testexecution-report-error-wrongprojectkey", projectIdStr));
        }

        // Passing no explicit filters makes buildFilterValues read the user's stored preferences.
        return Response.ok(buildFilterValues(Collections.singletonList(projectOptional.get()))).build();
    }

    // Overload that selects the stored-preferences path.
    private TestRunFiltersValuesBean buildFilterValues(final List<Project> projects) {
        return buildFilterValues(projects, null);
    }

    // Fills the form bean in two parts: option lists computed from the projects and the system,
    // and preferred selections taken from filters or, when filters is null, from the user's stored
    // preferences. On the stored-preferences path in single-project mode, projects must be
    // non-empty, because getDefaultPreferences reads its first element.
    private TestRunFiltersValuesBean buildFilterValues(final List<Project> projects, @Nullable final TestRunsReportPreferences filters)
    {
        final TestRunFiltersValuesBean filterValuesBean = new TestRunFiltersValuesBean();

        filterValuesBean.setRequiresExperimentalDialog2(PluginUtil.requiresExperimentalDialog2());

        // Names are deduplicated, so two statuses that share a name appear once.
        filterValuesBean.setTestRunStatuses(this.testStatusManager.getTestRunStatuses().stream().map(TestRunStatus::getName).distinct().collect(Collectors.toList()));

        // Components come from every project the project manager knows, not only the requested
        // ones.
        filterValuesBean.setTestComponents(getTestComponents());

        // Priority labels of all projects are concatenated without deduplication, so a label
        // present in two projects appears twice. A project whose lookup fails contributes no
        // labels.
        filterValuesBean.setTestPriorities(projects.stream().map(this::getTestPriorities).flatMap(Collection::stream).collect(Collectors.toList()));

        final IssueType testPlanIssueType = IssueTypeUtil.getIssueType(RavenIssueType.TESTPLAN);
        // The icon is set only when the test plan issue type can be found.
        if(Objects.nonNull(testPlanIssueType)) {
            filterValuesBean.setTestPlanIssueIcon(testPlanIssueType.getIconUrl());
        }

        final List<String> projectKeys = projects.stream().map(Project::getKey).collect(Collectors.toList());
        filterValuesBean.setProjects(projectKeys);

        final TestRunsReportPreferences preferences = filters != null ? filters : getDefaultPreferences(projects);

        // only stored preferences fall back to the current projects and the default scope
        if(filters == null && preferences.getProjects() == null) {
            // Example: stored preferences with null projects, on a request for projects A and B,
            // come back with projects [A, B] and scope filter.
            preferences.setProjects(projectKeys);
            preferences.setFilterScope(FILTER_SCOPE_FILTER);
        }

        final String savedFilterPref = preferences.getSavedFilter();
        filterValuesBean.setSavedFilterPref(savedFilterPref);
        filterValuesBean.setFilterScopePref(preferences.getFilterScope());
        filterValuesBean.setTestPlanPref(preferences.getTestPlan());
        filterValuesBean.setFixVersionPref(preferences.getFixVersion());

        // Fix versions are listed only for the first project, even when several are requested; an
        // empty project list leaves them unset.
        if (CollectionUtils.isNotEmpty(projects)) {
            filterValuesBean.setFixVersions(getFixVersions(projects.get(0).getId()));
        }

        filterValuesBean.setRevisionPref(preferences.getRevision());
        filterValuesBean.setTestContainsPref(preferences.getTestContains());
        filterValuesBean.setTestExecutionContainsPref(preferences.getTestExecutionContains());
        filterValuesBean.setTestComponentPref(preferences.getTestComponent());
        filterValuesBean.setTestEnvironmentPref(preferences.getTestEnvironment());
        filterValuesBean.setTestRunStatusPref(preferences.getTestRunStatus());

        final ApplicationUser currentUser = UserUtil.getLoggedInUserOpt().orElse(null);
        // A name that matches no user gives null here, which leads to the current_user branch
        // below.
        final ApplicationUser assignee = userManager.getUserByName(preferences.getTestRunAssignee());
        final ApplicationUser executedBy = userManager.getUserByName(preferences.getExecutedBy());

        // A preference naming an existing user wins. Only otherwise is the current_user token
        // resolved to the logged-in user, with the extra true flag passed to the bean factory.
        // Example: the preference current_user, with no user of that name, yields a bean for the
        // caller; when nobody is logged in, no assignee is set.
        if (currentUser != null && assignee != null) {
            filterValuesBean.setTestRunAssigneePref(userBeanFactory.createBean(assignee, currentUser));
        } else if (StringUtils.equals(preferences.getTestRunAssignee(), CURRENT_USER) && currentUser != null) {
            filterValuesBean.setTestRunAssigneePref(userBeanFactory.createBean(currentUser, currentUser, true));
        }

        // Same resolution as for the assignee, applied to executedBy.
        if (currentUser != null && executedBy != null) {
            filterValuesBean.setExecutedByPref(userBeanFactory.createBean(executedBy, currentUser));
        } else if (StringUtils.equals(preferences.getExecutedBy(), CURRENT_USER) && currentUser != null) {
            filterValuesBean.setExecutedByPref(userBeanFactory.createBean(currentUser, currentUser, true));
        }

        filterValuesBean.setTestPriorityPref(preferences.getTestPriority());

        // The saved filter preference may be a numeric id or a name; the NumberFormatException
        // thrown when parsing a name selects the name lookup.
        if(savedFilterPref != null) {
            try {
                final long savedFilterId = Long.parseLong(savedFilterPref);
                // An id with no matching search request leaves the saved filter unset.
                final SearchRequest savedFilter = searchRequestManager.getSearchRequestById(savedFilterId);
                if(savedFilter != null) {
                    filterValuesBean.setSavedFilter(new SavedFilterResource.FilterSearchBean(savedFilter));
                }
            } catch(NumberFormatException e) {
                // The name search ignores case, but only an exact-case match is accepted. Example:
                // with filters named regression and Regression, the preference Regression selects
                // the second one, and REGRESSION selects neither.
                searchRequestManager.findByNameIgnoreCase(savedFilterPref)
                        .stream()
                        .filter(filter -> StringUtils.equals(filter.getName(), savedFilterPref))
                        .findFirst().ifPresent(filter -> filterValuesBean.setSavedFilter(new SavedFilterResource.FilterSearchBean(filter)));
            }
        }


        return filterValuesBean;
    }

    // Lists the version names of one project, in the order the version manager returns them.
    private ArrayList<String> getFixVersions(Long projectId) {
        final ArrayList<String> fixVersions = new ArrayList();
        final List<Version> fixVersionList = versionManager.getVersions(projectId);

        for (Version version : fixVersionList) {
            fixVersions.add(version.getName());
        }

        return fixVersions;
    }

    // Reads the preferences that getTestRunsReport stores, from the same global or per-project
    // slot, and falls back to a new bean with scope filter when none are stored. The per-project
    // branch looks only at the first project.
    private TestRunsReportPreferences getDefaultPreferences(List<Project> projects) {
        if(reportService.isMultiProjectReportEnabled()) {
            return this.ravenUserPreferences.getTestRunsReportPreferences(UserUtil.getLoggedInUser()).orElse(new TestRunsReportPreferences(FILTER_SCOPE_FILTER));
        } else {
            return this.ravenUserPreferences.getProjectTestRunsReportPreferences(UserUtil.getLoggedInUser(), projects.get(0)).orElse(new TestRunsReportPreferences(FILTER_SCOPE_FILTER));
        }
    }

    // Returns the two column flags as a JSON object, for example showCustomFields true and
    // showIterationsProgress false. The project must exist and a user must be logged in; either
    // failure gives 400.
    @GET
    @Path("/isShowTestRunColumns")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestRunColumnsVisibility(@QueryParam("projectId") final String projectIdStr){

        // Both conditions give the same wrong-project-key message; the null check comes first, so
        // Long.valueOf never receives null.
        if (projectIdStr == null || projectManager.getProjectObj(Long.valueOf(projectIdStr)) == null){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,i18nHelper.getText("testruns-report-error-wrongprojectkey", projectIdStr));
        }

        Optional<ApplicationUser> user = UserUtil.getLoggedInUserOpt();
        if (!user.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("testruns-report-error-usernotfound"));
        }

        // Column visibility is read from where getTestRunsReport stored the flags: the global
        // preferences when multi-project reports are on, the per-project ones otherwise.
        final TestRunsReportPreferences preferences = getDefaultPreferences(
                Collections.singletonList(projectManager.getProjectObj(Long.valueOf(projectIdStr))));

        return Response.ok(ImmutableMap.of("showCustomFields", preferences.isShowCustomFields(), "showIterationsProgress", preferences.isShowIterationsProgress())).build();
    }

    // Component names across all projects, deduplicated by name in first-seen order.
    private List<String> getTestComponents() {
        return projectManager.getProjectObjects().stream()
                .map(Project::getComponents)
                .flatMap(Collection::stream)
                .map(ProjectComponent::getName)
                .distinct()
                .collect(Collectors.toList());
    }

    // Returns the priority labels of one project. Each of the four reflection-related exceptions
    // from the priority service is logged and leaves the list empty, so a failed lookup yields no
    // labels instead of an error response.
    private ArrayList<String> getTestPriorities(Project project) {
        List<PriorityBean> testPriorities = new ArrayList<>();

        try {
            testPriorities = this.priorityService.getPriorities(project.getKey());
        }
        catch (ClassNotFoundException e) {
            logger.error("Class PrioritySchemeManager not found at the PriorityService", e);
        }
        catch (InvocationTargetException e) {
            logger.error("Error when invoke method at the PriorityService", e);
        }
        catch (IllegalAccessException e) {
            logger.error("Error when try to access method at the PriorityService", e);
        }
        catch (NoSuchMethodException e) {
            logger.error("Method not found at the PriorityService", e);
        }

        return testPriorities
                .stream()
                .map(PriorityBean::getLabel)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    // Stores the how-to-read mode for the logged-in user. The value must be the exact name of a
    // HowToReadMode constant, since Enum.valueOf is case-sensitive. An unknown name is only
    // logged: the response is still 200 and echoes the value that was sent.
    @POST
    @Path("/setHowToRead")
    public Response setHowToRead(@QueryParam("value") String value){
        try{
            RavenUserPreferences.HowToReadMode valueOf = RavenUserPreferences.HowToReadMode.valueOf(value);
            this.ravenUserPreferences.setHowToRead(UserUtil.getLoggedInUser(), valueOf);
        } catch(IllegalArgumentException ignored){
            logger.error("Error setting how to read pref howToRead. Values must be in (enabled, disabled)");
        }
        return Response.ok(value).build();
    }

    @GET
    @Path("/isHowToRead")
    public Response isHowToRead(){
        String valueString = this.ravenUserPreferences.getHowToRead(UserUtil.getLoggedInUser());
        // True only when the stored mode equals the name of the enabled constant; a missing or
        // different stored value yields false.
        boolean value = StringUtils.equals(RavenUserPreferences.HowToReadMode.enabled.name(), valueString);
        return Response.ok(value).build();
    }

    // Builds a preferences bean from raw request values without storing it. It applies the same -1
    // to null normalisation as getTestRunsReport, but neither its filterScope default nor its
    // current_user substitution; it is public.
    public TestRunsReportPreferences buildPreferences(String filterScope, String savedFilter, String testPlan,
                                                      String fixVersion, String revision, String testContains,
                                                      String testExecutionContains, String testRunAssignee, String executedBy,
                                                      String testRunStatus, String testPriority, String testComponent, String testEnvironment,
                                                      List<String> projects) {

        String savedFilterPref = null;
        if (savedFilter != null && !savedFilter.equals(NO_SAVED_FILTER)) {
            savedFilterPref = savedFilter;
        }

        return new TestRunsReportPreferences(filterScope, savedFilterPref,
                testPlan, fixVersion, revision, testContains,
                testExecutionContains, testRunAssignee, testRunStatus,
                testPriority, testComponent, testEnvironment, executedBy, projects);
    }
}
