/*
 * Serves a JSON REST API for the test execution report. It validates query parameters, saves them
 * as the current user's report preferences, and returns either a page of test executions or the
 * values that fill the report's filter controls. getTestExecutions resolves projects through the
 * report service and turns numeric status ids into names. It then saves preferences, globally for
 * a cross-project report or otherwise against the first project, and runs either a saved-filter
 * JQL search or the data provider's field-based search. The filter-value endpoints read those
 * preferences back, or build them from query parameters, and add resolutions, fix versions, the
 * test plan icon and assignee details.
 */
package com.soldara.raven.rest.internal.report;

import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.soldara.raven.beans.user.UserBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.RavenUserPreferences.HowToReadMode;
import com.soldara.raven.preferences.beans.TestExecutionFiltersValuesBean;
import com.soldara.raven.preferences.beans.TestExecutionReportPreferences;
import com.soldara.raven.reports.testexecution.service.TestExecutionReportDataProvider;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.SavedFilterResource;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.IssueTypeUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.PluginUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IdSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Test execution report resource.
 */
@Path("/report/testexecutionreport")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TestExecutionReportResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestExecutionReportResource.class);
    // Scope value for searching by individual fields; it is used when the request gives no scope.
    private static final String FILTER_SCOPE = "filter";
    // Scope value for searching through a saved filter; these two scopes are the only ones
    // getTestExecutions accepts.
    private static final String SAVED_FILTER_SCOPE = "saved_filter";
    // Sentinel meaning that no saved filter was picked; getTestExecutions turns it into null
    // before saving or searching.
    private static final String NO_SAVED_FILTER = "-1";
    // Key under which the last-used report project is remembered or cleared for the user.
    private static final String REPORT_PREFERENCE_KEY = "xray-report-testexecution";

    // Holds per-user report preferences, the remembered project and the "how to read" mode; both
    // the write path (getTestExecutions, setHowToRead) and the read path (loadPreferences,
    // isHowToRead) use it.
    private final RavenUserPreferences preferences;
    private final IssueManager issueManager;
    private final TestStatusManager testStatusManager;
    private final ResolutionManager resolutionManager;
    private final UserManager userManager;
    private final UserBeanFactory userBeanFactory;
    private final I18nHelper i18nHelper;
    private final IssueSearcher issueSearcher;
    private final TestExecutionReportDataProvider dataProvider;
    private final StatusManager statusManager;
    private final RavenIssueTypeService issueTypeService;
    private final SearchRequestManager searchRequestManager;
    // Resolves project parameters into projects and decides whether the report is cross-project,
    // which picks global or per-project preference storage and whether saved-filter searches add a
    // project clause.
    private final ReportService reportService;
    private final VersionManager versionManager;

    /**
     * Instantiates a new test execution report resource.
     */
    public TestExecutionReportResource(RavenUserPreferences preferences, IssueManager issueManager,
                                       TestStatusManager testStatusManager, ResolutionManager resolutionManager,
                                       UserManager userManagerHelper, UserBeanFactory userBeanFactory,
                                       I18nHelper i18nHelper, IssueSearcher issueSearcher,
                                       TestExecutionReportDataProvider dataProvider, StatusManager statusManager,
                                       RavenIssueTypeService issueTypeService, SearchRequestManager searchRequestManager,
                                       ReportService reportService, VersionManager versionManager) {
        // Every dependency is injected; the UserManager arrives as userManagerHelper and is stored
        // as userManager.
        this.preferences = preferences;
        this.issueManager = issueManager;
        this.testStatusManager = testStatusManager;
        this.resolutionManager = resolutionManager;
        this.userManager = userManagerHelper;
        this.userBeanFactory = userBeanFactory;
        this.i18nHelper = i18nHelper;
        this.issueSearcher = issueSearcher;
        this.dataProvider = dataProvider;
        this.statusManager = statusManager;
        this.issueTypeService = issueTypeService;
        this.searchRequestManager = searchRequestManager;
        this.reportService = reportService;
        this.versionManager = versionManager;
    }

    /**
     * Gets test executions.
     *
     * @param projectId     the project id
     * @param filterScope   the filter scope (is filter or saved filter?)
     * @param version       the version
     * @param testPlan      the test plan
     * @param environment   the environment
     * @param savedFilter   the saved filter
     * @param assignee      the assignee
     * @param testStatuses  the test statuses
     * @param executionStatus  the execution status
     * @param projects   the project keys
     * @param start         the place to start retrieving results from
     * @param pageSize      the amount of results to retrieve
     * @return the test executions
     */
    @GET
    @Path("/testexecutions")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestExecutions(
            @QueryParam("projectId") Long projectId,
            @QueryParam("filterscope") String filterScope,
            @QueryParam("version") String version,
            @QueryParam("testplan") String testPlan,
            @QueryParam("environment") String environment,
            @QueryParam("savedfilter") String savedFilter,
            @QueryParam("assignee") String assignee,
            @QueryParam("statusId") String testStatuses,
            @QueryParam("projects") String projects,
            @QueryParam("resolution") String executionStatus,
            @QueryParam("contains") String contains,
            @QueryParam("start") int start,
            @QueryParam("pageSize") int pageSize) {

        String filterScopeToUse;

        // A missing filterscope parameter defaults to field-based filtering.
        if (filterScope == null) {
            filterScopeToUse = FILTER_SCOPE;
        } else {
            filterScopeToUse = filterScope;
        }

        // Projects are resolved before anything else, so an unknown project is reported with the
        // service's message even if the scope is also invalid.
        OperationResult<List<Project>> projectGet = reportService.getProjects(projectId, projects);
        if(projectGet.failed()) {
        	LOGGER.error(projectGet.getMessage());
        	return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, projectGet.getMessage());
        }
        List<String> projectKeys = projectGet.get().stream().map(Project::getKey).collect(Collectors.toList());

        // Any scope other than the two constants is rejected with a 400 before any preferences are
        // saved.
        if (!(filterScopeToUse.equals(FILTER_SCOPE) || filterScopeToUse.equals(SAVED_FILTER_SCOPE))) {
            LOGGER.error(i18nHelper.getText("testexecution-report-error-wrongfilterscope", filterScopeToUse));
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("testexecution-report-error-wrongfilterscope", filterScopeToUse));
        }

        // Stays null when no statusId parameter is sent; otherwise ids become names, e.g.
        // "10001,FAIL" becomes the name of status 10001 followed by ",FAIL".
        String statuses = null;
        if (testStatuses != null) {

            statuses = toStatusNames(testStatuses);
        }

        String fixVersion = version;

        // Both null and "-1" become null; any other value, numeric id or filter name, is kept as
        // is.
        savedFilter = (savedFilter == null ? null : (!savedFilter.equals(NO_SAVED_FILTER)
                ? savedFilter : null));

        // The raw status ids, not the converted names, are saved; the constructor takes the
        // version after the environment, unlike the query-parameter order.
        TestExecutionReportPreferences prefs = new TestExecutionReportPreferences(
            filterScopeToUse, testPlan, environment, fixVersion, savedFilter, testStatuses,
            executionStatus, assignee, contains, projectKeys);
        // A cross-project report drops the remembered single project and saves global preferences;
        // otherwise the first resolved project is remembered and the preferences are keyed to it.
        if(reportService.isCrossProjectReport()) {
        	clearReportPreferences();
        	this.preferences.saveGlobalTestExecutionReportPreferences(UserUtil.getLoggedInUser(), prefs);
        }else {
	        this.rememberProject(projectGet.get().get(0));
	        this.preferences.saveTestExecutionReportPreferences(UserUtil.getLoggedInUser(), projectGet.get().get(0), prefs);
        }
        // After validation the scope is one of the two constants, so this branch runs only for
        // saved_filter with a real filter; scope saved_filter with savedfilter=-1 leaves
        // savedFilter null and falls through to the field-based search.
        if(!filterScopeToUse.equals(FILTER_SCOPE) && (!filterScopeToUse.equals(SAVED_FILTER_SCOPE) || savedFilter != null
                && !savedFilter.equals(NO_SAVED_FILTER))) {
            return searchBySavedFilter(projectId, savedFilter, start, pageSize);
        } else {
            return fetchTestExecutions(projectKeys, fixVersion, testPlan, environment,
                    assignee, statuses, executionStatus, contains, start, pageSize);
        }

    }

    // Splits on commas, maps each token through getStatusName and rejoins with commas; an empty
    // string yields a single empty token, which is returned unchanged.
    private String toStatusNames(String testStatuses) {
        return Arrays.stream(testStatuses.split(","))
          .map(this::getStatusName)
          .collect(Collectors.joining(","));
    }

    // Only all-digit tokens are looked up as status ids; names and tokens with spaces, such as "
    // 3", pass through unchanged.
    private String getStatusName(String statusId) {
        if (NumberUtils.isDigits(statusId)) {
            return statusManager.getStatus(statusId).getName();
        }
        return statusId;
    }

	// Stores the project under the report key so it can be cleared again when a cross-project
	// report is run.
	private void rememberProject(Project project) {
		preferences.saveReportProject(UserUtil.getLoggedInUser(), project, REPORT_PREFERENCE_KEY);
    }

	// Removes the remembered report project for the logged-in user.
	private void clearReportPreferences() {
		preferences.clearReportProject(UserUtil.getLoggedInUser(), REPORT_PREFERENCE_KEY);
	
	}

	// Field-based search; the only check done here is that a given test plan key names an existing
	// issue of the test plan type.
	private Response fetchTestExecutions(List<String> projectKeys, String version,
      String testPlan, String environment, String assignee, String statuses,
      String executionStatus, String contains, int start, int pageSize) {

        if (testPlan != null) {
            MutableIssue testPlanIssue = issueManager.getIssueObject(testPlan);
            // A missing issue and an issue of another type both produce the same 400 naming the
            // key.
            if (testPlanIssue == null || !issueTypeService.isIssueOfType(testPlanIssue, RavenIssueType.TESTPLAN)) {
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                        i18nHelper.getText("testexecution-report-error-testplankey", testPlan));
            }
        }

        // Any exception from the data provider is logged and turned into a 400 with a generic
        // message.
        try {
            return Response.ok(dataProvider.getTestExecutions(projectKeys, version, testPlan, environment,
              assignee, statuses, executionStatus, contains, start, pageSize)).build();
        } catch (Exception e) {
            LOGGER.error("Error while retrieving test executions", e);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("testexecution-report-error-exception"));
        }

    }

    // Builds JQL "filter = savedFilter AND (issuetype = test execution OR issuetype = sub-test
    // execution)", restricts it to the project for a single-project report and sorts by issue key,
    // newest first.
    private Response searchBySavedFilter(Long projectId, String savedFilter, int start, int pageSize) {
        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        queryBuilder.where().savedFilter(savedFilter).and()
                .sub().issueType(issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId()).or()
                .issueType(issueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION).getId()).endsub();
        
        // where().and() appends to the clause already built, so the project restriction is
        // combined with AND.
        if(!reportService.isCrossProjectReport())
        	queryBuilder.where().and().project(projectId);
        queryBuilder.orderBy().issueKey(SortOrder.DESC);

        try {
            // A pageSize of -1 asks for all matching executions; any other value builds a
            // page-aligned filter from start and pageSize.
            PagerFilter pagerFilter = pageSize != -1 ? PagerFilter.newPageAlignedFilter(start, pageSize) : PagerFilter.getUnlimitedFilter();

            com.atlassian.query.Query query = queryBuilder.where().buildQuery();
            IdSearchResults idSearchResults = issueSearcher.searchIds(query,
                    UserUtil.getLoggedInUser(), pagerFilter);

            // Only ids are fetched; the data provider maps them to test plans, and the search
            // total is passed on so the report can show paging.
            List<Long> executionIds = idSearchResults.getResults();
            Map testPlans = dataProvider.getTestPlansByTestExecution(new HashSet<>(executionIds));

            Object testExecutionsBean = dataProvider.buildReport(testPlans, start, pageSize,
                    idSearchResults.getTotal());

            return Response.ok(testExecutionsBean).build();
        } catch (Exception e) {
            final String error = i18nHelper.getText("testexecution-report-error-savedfilter", savedFilter);
            LOGGER.error(error , e);
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, error);
        }

    }

    /**
     * Gets filter values form query params.
     *
     * @param projectId   the project id
     * @param filterScope the filter scope (is filter or saved filter?)
     * @param version     the version
     * @param testPlan    the test plan
     * @param environment the environment
     * @param savedFilter the saved filter
     * @param assignee    the assignee
     * @param testStatus  the test status
     * @param resolution  the resolution
     * @param contains    the contains
     * @param projects the projects
     * @return the filter values form query params
     */
    @GET
    @Path("/filterValues/fromQueryParam")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFilterValuesFromQueryParams(
            @QueryParam("projectId") Long projectId,
            @QueryParam("filterscope") String filterScope,
            @QueryParam("version") String version,
            @QueryParam("testplan") String testPlan,
            @QueryParam("environment") String environment,
            @QueryParam("savedfilter") String savedFilter,
            @QueryParam("assignee") String assignee,
            @QueryParam("statusId") String testStatus,
            @QueryParam("resolution") String resolution,
            @QueryParam("contains") String contains,
            @QueryParam("projects") String projects) {

        // Builds preferences from the query parameters without saving them, so the filter controls
        // show what the URL asks for; any exception becomes a 400 with the test plans error text.
        try {
            OperationResult<List<Project>> result = reportService.getProjects(projectId,projects);           
            if(result.failed())
            	return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,result.getMessage());
            List<String> projectKeys = result.get().stream().map(Project::getKey).collect(Collectors.toList());
            // The version parameter goes into createPreferences' timeline argument, which lands in
            // the version slot of the preferences.
            TestExecutionReportPreferences prefs = createPreferences(filterScope, version, testPlan, environment,
                    savedFilter, assignee, testStatus, resolution, contains, projectKeys);
            return Response.ok(buildFilterValuesWithPreferences(result.get(), prefs)).build();

        } catch (Exception e) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("testexecution-report-error-testplans"));
        }
    }

    /**
     * Gets filter values.
     *
     * @param projectId the project id
     * @return the filter values
     */
    @GET
    @Path("/filterValues")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFilterValues(@QueryParam("projectId") String projectId) {
        // A missing project id is rejected before the numeric parse; the text still names the
        // value, which is null here.
        if (projectId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("testexecution-report-error-wrongprojectkey", projectId));
        }
    	Optional<Project> inputProject = reportService.getProject(Long.valueOf(projectId));
        if (!inputProject.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("testexecution-report-error-wrongprojectkey", projectId));
        }
        // The filter values are built for this single project from the stored preferences.
        return Response.ok(buildFilterValues(Collections.singletonList(inputProject.get()))).build();
    }

    // Passing null preferences makes the builder load the stored ones instead.
    private TestExecutionFiltersValuesBean buildFilterValues(List<Project> projects) {
        return buildFilterValuesWithPreferences(projects, null);
    }

    // Fills the bean with static choices first, then copies every preference field, taken from the
    // query parameters when given or else from storage.
    private TestExecutionFiltersValuesBean buildFilterValuesWithPreferences(List<Project> projects, @Nullable TestExecutionReportPreferences queryParamTextPrefs) {
        TestExecutionFiltersValuesBean filterValuesBean = new TestExecutionFiltersValuesBean();
        filterValuesBean.setResolutions(getResolutionNames());
        filterValuesBean.setRequiresExperimentalDialog2(PluginUtil.requiresExperimentalDialog2());
        // The test plan icon is set only when the test plan issue type can be found.
        Optional.ofNullable(IssueTypeUtil.getIssueType(RavenIssueType.TESTPLAN)).ifPresent(issueType -> filterValuesBean.setTestPlanIssueIcon(issueType.getIconUrl()));

        TestExecutionReportPreferences prefs = queryParamTextPrefs;
        boolean fromQueryParam = queryParamTextPrefs!=null;
        // Stored preferences that lack projects, including the empty defaults from
        // loadPreferences, get the requested project keys and the field-based scope.
        if (!fromQueryParam) {
            prefs = loadPreferences(projects);

            if (prefs.getProjects() == null) {
                List<String> projectKeys = projects.stream().map(Project::getKey).collect(Collectors.toList());
                prefs.setProjects(projectKeys);
                prefs.setFilterscope(FILTER_SCOPE);
            }
        }

        filterValuesBean.setFilterscopepref(prefs.getFilterscope());
        filterValuesBean.setProjects(prefs.getProjects());
        filterValuesBean.setTestPlanKeypref(prefs.getTestPlanKey());
        filterValuesBean.setEnvironmentpref(prefs.getEnvironment());
        filterValuesBean.setVersionpref(prefs.getVersion());
        filterValuesBean.setSavedFilterpref(prefs.getSavedFilter());
        // The saved filter preference may be an id or a name; findSavedFilter resolves either
        // form, and nothing is set when it finds no match.
        findSavedFilter(prefs.getSavedFilter()).ifPresent(filterValuesBean::setSavedFilter);
        
        // Fix versions come from the first project only; an empty project list leaves them unset.
        if(CollectionUtils.isNotEmpty(projects))
        	filterValuesBean.setFixVersions(getFixVersionNames(projects.get(0).getId()));

        // An assignee bean is added only when the stored name matches a user and someone is logged
        // in.
        ApplicationUser userToFind = userManager.getUserByName(prefs.getAssignee());
        ApplicationUser loggedInUser = UserUtil.getLoggedInUserOpt().orElse(null);
        if (loggedInUser!=null && userToFind!=null) {
            filterValuesBean.setAssigneepref(userBeanFactory.createBean(userToFind, loggedInUser));
        }
        filterValuesBean.setStatuspref(prefs.getStatus());
        filterValuesBean.setResolutionpref(prefs.getResolution());
        filterValuesBean.setContains(prefs.getContains());

        return filterValuesBean;
    }

	// Returns version names in the order the version manager gives them.
	private ArrayList<String> getFixVersionNames(Long projectId) {
		ArrayList<String> fixVersions = new ArrayList<>();
		Collection<Version> versions = versionManager.getVersions(projectId);
		for(Version version : versions) {
			fixVersions.add(version.getName());
		}
        return fixVersions;
	}

    // A numeric value is looked up as a filter id; any other value is matched by name.
    private Optional<SavedFilterResource.FilterSearchBean> findSavedFilter(String savedFilterId) {
        if (savedFilterId==null) return Optional.empty();
        Optional<SearchRequest> searchRequest;
        try {
            long id = Long.parseLong(savedFilterId);
            searchRequest = Optional.ofNullable(searchRequestManager.getSearchRequestById(id));
        } catch (NumberFormatException e) {
            // not a numeric id, so look the filter up by its exact name
            Collection<SearchRequest> searchRequests = searchRequestManager.findByNameIgnoreCase(savedFilterId);
            // The case-insensitive lookup is narrowed to an exact, case-sensitive match, so "my
            // tests" does not find a filter named "My Tests".
            searchRequest = searchRequests.stream().filter(sr -> StringUtils.equals(sr.getName(), savedFilterId)).findFirst();
        }
        return searchRequest.map(SavedFilterResource.FilterSearchBean::new);
    }

    // Reads global preferences for a cross-project report, otherwise those of the first project;
    // when nothing is stored, a fresh empty preferences object is used.
    private TestExecutionReportPreferences loadPreferences(List<Project> projects) {
    	TestExecutionReportPreferences prefs;
    	if(reportService.isCrossProjectReport()) {
    		prefs = preferences.getGlobalTestExecutionReportPreferences(UserUtil.getLoggedInUser()).orElse(new TestExecutionReportPreferences());
    	}else {
	        prefs = preferences.getTestExecutionReportPreferences(UserUtil.getLoggedInUser(), projects.get(0))
                    .orElse(new TestExecutionReportPreferences());
	
	        // Only a single numeric status id is converted back to its name; a comma list such as
	        // "1,2" is not all digits and stays as stored.
	        if (NumberUtils.isDigits(prefs.getStatus())) {
	            statusManager.getStatuses().stream()
	                    .filter(status -> Objects.equals(status.getId(), prefs.getStatus()))
	                    .findFirst()
	                    .ifPresent(status -> prefs.setStatus(status.getName()));
	        }
        }
        return prefs;
    }

    // Returns the names of all resolutions in the order the resolution manager gives them.
    private ArrayList<String> getResolutionNames() {
        ArrayList<String> resolutionNames = new ArrayList<>();
        
        Collection<Resolution> resolutions = resolutionManager.getResolutions();
        for(Resolution resolution : resolutions) {
        	resolutionNames.add(resolution.getName());
        }
        return resolutionNames;
    }

    /**
     * Gets test statuses.
     *
     * @return the test statuses
     */
    @GET
    @Path("/teststatuses")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestStatuses() {
        // Returns every test status unfiltered, straight from the test status manager.
        return Response.ok(testStatusManager.getAllTestStatuses()).build();
    }

    /**
     * Sets the "how to read" tips pref
     *
     * @param howToRead enabled or disabled
     * @return the given value
     */
    @POST
    @Path("/setHowToRead")
    public Response setHowToRead(String howToRead) {
        // The body must match a HowToReadMode constant name exactly; an unknown value is only
        // logged, leaves the setting unchanged and still returns 200.
        try {
            HowToReadMode howToReadMode = HowToReadMode.valueOf(howToRead);
            this.preferences.setHowToReadMode(UserUtil.getLoggedInUser(), howToReadMode);
        }catch(IllegalArgumentException e) {
            LOGGER.error("Error setting how to read pref howToRead. Values must be in (enabled, disabled)");
        }
        // Echoes the received body whether or not it was stored.
        return Response.ok(howToRead).build();
    }

    /**
     * Check "how to read" tips pref
     *
     * @return whether the "how to read" pref is enabled
     */
    @GET
    @Path("/isHowToRead")
    public Response isHowToRead() {
        // Compares the stored mode with the enabled constant's name; a missing stored value
        // compares unequal and yields false.
        return Response.ok(StringUtils.equals(HowToReadMode.enabled.name(), preferences.getHowToReadMode(UserUtil.getLoggedInUser()))).build();
    }

    // Reorders the arguments to the preferences constructor, whose order is scope, test plan,
    // environment, version, saved filter, status, resolution, assignee, contains, projects.
    private TestExecutionReportPreferences createPreferences(String filterscope, String timeline, String testPlanKey, String testEnvironment, String savedfilter, String assignee, String testStatusId, String resolution, String contains, List<String> projects) {
        return new TestExecutionReportPreferences(filterscope, testPlanKey, testEnvironment, timeline, savedfilter, testStatusId, resolution, assignee, contains, projects);
    }
}
