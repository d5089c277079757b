/*
 * Serves the test plan report's REST endpoints: a per-user "how to read" flag, the filter panel's
 * initial values, the report's dynamic columns and the paged list of test plan rows. getTestPlans
 * resolves its query parameters into users, resolutions and status names, turns them into JQL
 * through buildJql, runs the query through searchRequirementIssues to get one page of issue ids,
 * saves the filters as the user's preferences, then builds one TestPlanBean per id in batches. The
 * filter-value endpoints take stored or query-supplied filters, convert them to
 * TestPlanReportPreferences and return them as JSON inside a CoverageFilterBean. Per-user state is
 * kept only through the two RavenUserPreferences collaborators.
 */
package com.soldara.raven.rest.internal.report;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.VersionJsonBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.bean.StatisticAccessorBean;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soldara.raven.beans.ErrorCollection;
import com.soldara.raven.beans.RequirementCoverageFiltersBean;
import com.soldara.raven.beans.user.UserBeanFactory;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.gadget.util.FieldParamUtil;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.TestPlanReportPreferences;
import com.soldara.raven.reports.testplan.beans.TestPlanBean;
import com.soldara.raven.reports.testplan.beans.TestPlanReportDynamicColumns;
import com.soldara.raven.reports.testplan.service.TestPlanReportDataProvider;
import com.soldara.raven.reports.traceability.beans.ReportResolutionJsonBean;
import com.soldara.raven.rest.internal.SavedFilterResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.report.beans.CoverageFilterBean;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.rest.internal.report.testplan.TestPlanDetailsCount;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.PluginUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.XrayJSONUtils;
import com.soldara.wrapper.IdSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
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
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

/**
 * REST resource rooted at /report/testplanreport that reads and writes JSON unless a method
 * overrides it.
 */
@Path("/report/testplanreport")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces(MediaType.APPLICATION_JSON)
public class TestPlanReportResource {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanReportResource.class);
    // Name of the JSON field read from the setHowToRead request body; it is public, so other code
    // can refer to the same key.
    public static final String HOW_TO_READ_PARAM = "howToRead";
    // Key under which the last opened report is recorded, used for both project-scoped and global
    // last-report tracking.
    private static final String PREFERENCES_KEY = "xray-report-testplan";
    // Compared only with the string form of the resolution query parameter in getTestPlans; a
    // match turns on the unresolved-only clause in buildJql.
    private static final String PREVIOUS_VERSIONS_ID = "-2";

    private final IssueManager issueManager;
    // Holds report filters and the last-report marker; the separate howToReadPrefs instance below
    // is used only for the how-to-read mode.
    private final RavenUserPreferences userPreferences;
    private final JiraBaseUrls baseUrls;
    private final UserBeanFactory userBeanFactory;
    private final UserManager userManager;
    private final SearchRequestService searchRequestService;
    private final ResolutionManager resolutionManager;
    private final SearchService searchService;
    private final RavenIssueTypeService issueTypeService;
    private final JiraAuthenticationContext authenticationContext;
    private final TestStatusManager testStatusManager;
    private final RavenUserPreferences howToReadPrefs;
    private final IssueSearcher issueSearcher;
    private final TestPlanReportDataProvider dataProvider;
    private final StatusManager statusManager;
    private final I18nHelper i18nHelper;
    private final ReportService reportService;
    private final FieldParamUtil fieldParamUtil;
    private final VersionManager versionManager;

    // Serializes the preferences object into the prefsJson string of the filter bean.
    private final Gson gson = new Gson();

    // test plans are processed in batches of this size
    private static final int BATCH_SIZE = 1000;

    // Receives every collaborator by injection and stores each one as given; no work is done here.
    public TestPlanReportResource(final IssueManager issueManager, final RavenUserPreferences userPreferences, final JiraBaseUrls baseUrls,
                                  final UserBeanFactory userBeanFactory, final UserManager userManager,
                                  final SearchRequestService searchRequestService, final ResolutionManager resolutionManager, final SearchService searchService,
                                  final RavenIssueTypeService issueTypeService, final JiraAuthenticationContext authenticationContext,
                                  final TestStatusManager testStatusManager, final RavenUserPreferences howToReadPrefs, final IssueSearcher issueSearcher,
                                  final TestPlanReportDataProvider dataProvider, final StatusManager statusManager, final I18nHelper i18nHelper,
                                  final ReportService reportService, final FieldParamUtil fieldParamUtil, final VersionManager versionManager) {
        this.issueManager = issueManager;
        this.userPreferences = userPreferences;
        this.baseUrls = baseUrls;
        this.userBeanFactory = userBeanFactory;
        this.userManager = userManager;
        this.searchRequestService = searchRequestService;
        this.resolutionManager = resolutionManager;
        this.searchService = searchService;
        this.issueTypeService = issueTypeService;
        this.authenticationContext = authenticationContext;
        this.testStatusManager = testStatusManager;
        this.howToReadPrefs = howToReadPrefs;
        this.issueSearcher = issueSearcher;
        this.dataProvider = dataProvider;
        this.statusManager = statusManager;
        this.i18nHelper = i18nHelper;
        this.reportService = reportService;
        this.fieldParamUtil = fieldParamUtil;
        this.versionManager = versionManager;
    }

    @POST
    @Path("/setHowToRead")
    public Response saveHowToRead(final String body) {
        try {
            // valueOf needs the exact enum constant name, so any other spelling or case raises
            // IllegalArgumentException.
            RavenUserPreferences.HowToReadMode howToRead = RavenUserPreferences.HowToReadMode.valueOf(XrayJSONUtils.getFieldFromRequestBody(body,
                    HOW_TO_READ_PARAM));
            // Stored for the logged-in user only, so each user has their own mode.
            howToReadPrefs.setHowToRead(UserUtil.getLoggedInUser(), howToRead);
        } catch (IllegalArgumentException e) {
            // An invalid value is only logged: nothing is stored and the request still falls
            // through to the 200 response below.
            logger.error("Error setting how to read pref " + HOW_TO_READ_PARAM + ". Values must be in (enabled, disabled)");
        }
        // Echoes the request body unchanged whether or not the value was stored.
        return Response.ok(body).build();
    }

    @GET
    @Path("/isHowToRead")
    public Response isHowToRead() {
        // Returns true only when the stored string equals the name of the enabled constant;
        // StringUtils.equals is null-safe, so a missing preference yields false.
        return Response.ok(StringUtils.equals(RavenUserPreferences.HowToReadMode.enabled.name(), howToReadPrefs.getHowToRead(UserUtil.getLoggedInUser()))).build();
    }

    /**
     * Entry point. Building the FilterBean from the given filter values
     *
     * @return the Response of the request
     */
    @GET
    @Path("/filterValues/fromQueryParam")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getFilterValuesFromQuery(@QueryParam("projectId") final Long projectId,
                                             @QueryParam("fixVersion") final String fixVersion,
                                             @QueryParam("previousVersions") final Boolean previousVersions,
                                             @QueryParam("statusId") final String statusId, @QueryParam("resolution") final Long resolution,
                                             @QueryParam("assignee") final String assignee, @QueryParam("contains") final String contains,
                                             @QueryParam("savedFilter") final String savedFilter,
                                             @QueryParam("withDetails") final Boolean withDetails,
                                             @QueryParam("components") final String components,
                                             @QueryParam("projects") final String projects) {

        // check arguments and project existence
        OperationResult<List<Project>> projectsResult = reportService.getProjects(projectId, projects);
        // reportService validates the single projectId and the projects list together; its failure
        // message goes straight to the client as a 400.
        if (projectsResult.failed()) {
            return ResponseHelper.errorResponse(BAD_REQUEST, projectsResult.getMessage());
        }
        // Keys rather than ids are kept, because the preferences store projects by key.
        List<String> projectKeys = projectsResult.get().stream().map(Project::getKey).collect(Collectors.toList());

        // The fixVersion parameter is turned into a version name before it is placed in the
        // preferences.
        String fixVersionName = fieldParamUtil.resolveVersionName(fixVersion);

        // Preferences are built from the query parameters instead of stored ones; a missing
        // previousVersions counts as false.
        TestPlanReportPreferences preferences = toPreferences(new RequirementCoverageFiltersBean(savedFilter, fixVersionName,
                BooleanUtils.toBooleanDefaultIfNull(previousVersions, false), statusId, resolution, assignee, contains, components, projectKeys));

        // A non-null preferences object makes buildFilterBean skip loading stored preferences and
        // leave the scope untouched.
        return Response.ok(buildFilterBean(projectsResult.get(), preferences)).build();
    }

    /**
     * Entry point. Building the FilterBean
     *
     * @param projectId the only mandatory field
     *
     * @return the Response of the request
     */
    @GET
    @Path("/filterValues")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getFilterValues(@QueryParam("projectId") final Long projectId) {

        // Stored preferences are per user, so without a logged-in user there is nothing to load
        // and the call ends with a 400.
        if (!UserUtil.getLoggedInUserOpt().isPresent()) {
            logger.error("Error building filters values. Logged in user is null");
            return ResponseHelper.errorResponse(BAD_REQUEST, i18nHelper.getText("requirement-chart-data.errors.invalid-search"));
        }

        // A missing id gets the same wrong-project message as an unknown one.
        if (projectId == null) {
            return ResponseHelper.errorResponse(BAD_REQUEST, i18nHelper.getText("testexecution-report-error-wrongprojectkey", projectId));
        }

        Optional<Project> projectOpt = reportService.getProject(projectId);

        if (!projectOpt.isPresent()) {
            return ResponseHelper.errorResponse(BAD_REQUEST, i18nHelper.getText("testexecution-report-error-wrongprojectkey", projectId));
        }

        // Passes no preferences, so buildFilterBean loads the user's stored ones for this single
        // project.
        return Response.ok(buildFilterBean(Collections.singletonList(projectOpt.get()))).build();
    }

    // Builds a query restricted to one project, used as the issue set over which getDynamicColumns
    // gathers environment values.
    private SearchRequest buildProjectSearchRequest(final Long projectId) {
        final JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newBuilder().where();
        jqlClauseBuilder.project(projectId);
        return new SearchRequest(jqlClauseBuilder.buildQuery());
    }

    /**
     * Detailed Test Plans
     *
     * @return the Response of the request
     */
    @GET
    @Path("/testPlans")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getTestPlans(@QueryParam("version") final String version, @QueryParam("projectId") final Long projectId,
                                 @QueryParam("environment") final String environment, @QueryParam("hideTestRuns") final Boolean hideTestRuns,
                                 // filter values
                                 @QueryParam("fixVersion") String fixVersion, @QueryParam("previousVersions") final Boolean previousVersions,
                                 @QueryParam("statusId") final String statusId, @QueryParam("projects") String projects,
                                 @QueryParam("resolution") final Long resolution, @QueryParam("assignee") final String assignee,
                                 @QueryParam("contains") final String contains, @QueryParam("savedFilter") String savedFilter,
                                 // not used
                                 @QueryParam("projectFilter") final Boolean projectFilter,
                                 @QueryParam("withDetails") final Boolean withDetails,
                                 @QueryParam("components") final String components,
                                 @QueryParam("start") final int start, @QueryParam("pageSize") final int pageSize) {

        // Start time for the elapsed-time debug log written once all rows are built.
        long startTime = System.nanoTime();
        logger.debug("Received request for test plan");

        // The list is attached before any work, so messages added in the catch block below appear
        // in the returned error entity.
        final ErrorCollection errorCollection = new ErrorCollection();
        final List<String> errorMessages = new ArrayList<>();
        errorCollection.setErrorMessages(errorMessages);

        // Same project validation as the filter endpoints; here the failure is also logged.
        OperationResult<List<Project>> projectsResult = reportService.getProjects(projectId, projects);
        if (projectsResult.failed()) {
            logger.error(projectsResult.getMessage());
            return ResponseHelper.errorResponse(BAD_REQUEST, projectsResult.getMessage());
        }
        List<String> projectKeys = projectsResult.get().stream().map(Project::getKey).collect(Collectors.toList());

        // A null or empty assignee name adds no assignee clause; otherwise the looked-up user is
        // passed on and buildJql adds a clause only if it is non-null.
        ApplicationUser assigneeResolved = null;
        if (assignee != null && assignee.length() > 0) {
            assigneeResolved = userManager.getUserByName(assignee);
        }

        // A Resolution found for the id takes precedence in buildJql; the unresolved-only clause
        // is used only when the lookup yields no Resolution.
        Resolution resolutionFilter = null;
        boolean unresolvedOnly = false;
        if (resolution != null) {
            resolutionFilter = resolutionManager.getResolution(resolution.toString());

            // -2 selects unresolved issues only
            if (resolution.toString().equals(PREVIOUS_VERSIONS_ID)) {
                unresolvedOnly = true;
            }
        }

        // statusId is a comma-separated list; numeric entries are replaced by status names and
        // others kept, for example "3,Open" becomes the name of status 3 followed by ",Open".
        String statusIdsResolved = null;
        if (statusId != null) {
            statusIdsResolved = resolveStatusNames(statusId);
        }

        // The JQL uses the resolved name, while the preferences saved below keep the raw
        // fixVersion parameter.
        String fixVersionName = fieldParamUtil.resolveVersionName(fixVersion);

        try {
            // Only the Test Plan issue type is searched; previousVersions defaults to false, and
            // start and pageSize give the page of ids to return.
            Optional<IdSearchResults> idSearchResults = searchRequirementIssues(Lists.newArrayList(issueTypeService.findIssueType(RavenIssueType.TESTPLAN)),
                    projectsResult.get(), fixVersionName, statusIdsResolved, resolutionFilter, assigneeResolved, contains, savedFilter,
                    previousVersions != null ? previousVersions : false, unresolvedOnly, authenticationContext.getLoggedInUser(), start, pageSize);

            // An empty result means the type list was empty or the JQL did not parse; both return
            // a 500 whose error list is empty.
            if (!idSearchResults.isPresent()) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorCollection)
                        .cacheControl(ResponseHelper.noCacheControl).build();
            }

            // Holds only the ids of the requested page; the total across all pages is read
            // separately below.
            List<Long> issueIds = idSearchResults.get().getResults();

            // Preferences and the last-report marker are stored before any row is built, so they
            // are kept for every search that reaches this point.
            if (reportService.isGlobalScope()) {
                updateLastGlobalReport();
                Optional<String> errorMessage = saveGlobalPreferences(new RequirementCoverageFiltersBean(savedFilter, fixVersion,
                        previousVersions != null && previousVersions, statusId, resolution, assignee, contains, components, projectKeys));
                if (errorMessage.isPresent()) {
                    return ResponseHelper.errorResponse(BAD_REQUEST, errorMessage.get());
                }
            } else {
                // In project scope only the first validated project is used as the key for storing
                // preferences.
                updateLastProjectReport(projectsResult.get().get(0));
                Optional<String> errorMessage = savePreferences(projectsResult.get().get(0), new RequirementCoverageFiltersBean(savedFilter, fixVersion,
                        previousVersions != null && previousVersions, statusId, resolution, assignee, contains, components, projectKeys));
                if (errorMessage.isPresent()) {
                    return ResponseHelper.errorResponse(BAD_REQUEST, errorMessage.get());
                }
            }

            // Splits the page's ids into lists of at most BATCH_SIZE and concatenates the results
            // in partition order; 2500 ids give batches of 1000, 1000 and 500.
            final List<TestPlanBean> testPlanBeans = Lists.newArrayList(Iterables.partition(issueIds, BATCH_SIZE)).stream()
                    .map(batch -> buildTestPlanBeans(batch, start, pageSize, idSearchResults.get().getTotal()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());

            long elapsedTime = System.nanoTime() - startTime;
            logger.debug(
                    "     ~^~^~^~^~^~^~^~^~^~^~^~^~^~^~^~^~^~^~^~^#### Finished getting Test Plans. Elapsed Time: {}",
                    TimeUnit.NANOSECONDS.toMillis(elapsedTime));

            return Response.ok(testPlanBeans).build();
        } catch (SearchException e) {
            logger.error("Error fetching TestPlans", e);
            errorMessages.add(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorCollection)
                    .cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

    // Splits on commas, maps each entry through resolveStatusName and joins again with commas, so
    // the entry count and order are kept.
    private String resolveStatusNames(final String statusId) {
        return Arrays.stream(statusId.split(",")).map(this::resolveStatusName).collect(Collectors.joining(","));
    }

    private String resolveStatusName(final String statusId) {
        // isDigits is true only for non-empty all-digit strings, so only those entries are looked
        // up as status ids.
        return NumberUtils.isDigits(statusId) ? statusManager.getStatus(statusId).getName() : statusId;
    }

    // Loads the batch's issues and builds one bean per issue; the JQL template is built once per
    // batch and shared by each bean.
    private List<TestPlanBean> buildTestPlanBeans(final List<Long> issueIds, int start, int pageSize, int pagedTotal) {
        logger.debug("Processing batch of '{}' testPlans...", issueIds.size());
        // The %s is filled with each test plan's key in buildTestPlanBean; the string ends with
        // the environment comparison open and no value after it.
        final String preJql = "issuetype in (" + issueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION).getId() +
                ", " + issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId() + ") and " +
                "\"" + CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getName() + "\" = %s " +
                "and \"" + CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getName() + "\" = ";

        return issueManager.getIssueObjects(issueIds).stream()
                .map(issue -> buildTestPlanBean(issue, preJql, start, pageSize, pagedTotal))
                .collect(Collectors.toList());
    }

    // Assembles one report row from the provider's counts, the issue's fix versions and its
    // formatted start and end dates.
    private TestPlanBean buildTestPlanBean(final Issue issue, final String preJql, int start, int pageSize,
                                           int pagedTotal) {
        long startTime = System.nanoTime();
        // One provider call gives both counts: details on the left, progress by status on the
        // right.
        Pair<TestPlanDetailsCount, ProgressByStatusCount> testPlanInformation = dataProvider.getTestPlanCounts(issue);
        ProgressByStatusCount progressByStatus = testPlanInformation.getRight();
        TestPlanDetailsCount detailsCount = testPlanInformation.getLeft();

        // a page size of -1 means all results
        final TestPlanBean bean = new TestPlanBean(issue.getKey(), issue.getSummary(),
                issue.getFixVersions().stream().map(Version::getName).collect(Collectors.joining(",")),
                detailsCount.getTestsCount(), detailsCount.getTestRunsCount(), detailsCount.getTestExecCount(),
                detailsCount.getEnvironmentLabels(), detailsCount.getClosedDefects(), detailsCount.getOpenDefects(),
                dataProvider.getOverallProgress(progressByStatus),
                dataProvider.summarizeDetails(testPlanInformation.getLeft()),
                progressByStatus, detailsCount.getTestByTestTypeCount(), formatStartDate(issue),
                formatEndDate(issue), dataProvider.getExecutedProgress(progressByStatus),
                detailsCount.getOpenDefectKeys(), detailsCount.getClosedDefectKeys(),
                String.format(preJql, issue.getKey()),
                start, pageSize == -1 ? pagedTotal : pageSize, pagedTotal);
        long elapsedTime = System.nanoTime() - startTime;
        logger.debug("     ~^~^~^~^ #### Test Plan bean created {}. Elapsed Time: {}", issue.getKey(),
                TimeUnit.NANOSECONDS.toMillis(elapsedTime));
        return bean;
    }

    @GET
    @Path("/getDynamicColumns")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getDynamicColumns(@QueryParam("projectId") Long projectId) {
        final ErrorCollection errorCollection = new ErrorCollection();
        final List<String> errorMessages = new ArrayList<>();
        errorCollection.setErrorMessages(errorMessages);

        final CustomField environmentsCf = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        // Statistics are gathered over the project query built by buildProjectSearchRequest, as
        // seen by the logged-in user.
        final StatisticAccessorBean statsAccessor = new StatisticAccessorBean(
                UserUtil.getLoggedInUser(), buildProjectSearchRequest(projectId));

        // Without the environments field there are no environment columns to list, so the call
        // ends with a 500 and a localized message.
        if (environmentsCf == null) {
            logger.error("Unable to find test environment field");
            return ResponseHelper.errorResponse(INTERNAL_SERVER_ERROR, i18nHelper.getText("view-issue-section.error.custom-fields-missing.title"));
        }
        try {
            // The map's keys are read as Label objects; null keys and null label strings are
            // dropped, and collecting into a Set removes duplicate labels.
            Set<String> environmentLabels = statsAccessor
                    .getAllFilterBy(environmentsCf.getId(), StatisticAccessorBean.OrderBy.NATURAL, StatisticAccessorBean.Direction.ASC)
                    .keySet().stream().filter(Objects::nonNull)
                    .map(Label::getLabel)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // Statuses come from the test status manager, so the columns combine test statuses
            // with this project's environment labels.
            TestPlanReportDynamicColumns dynamicColumns = new TestPlanReportDynamicColumns(testStatusManager.getTestStatuses(),
                    environmentLabels);
            return Response.ok(dynamicColumns).build();
        } catch (SearchException e) {
            logger.error("Error fetching Columns", e);
            errorMessages.add(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(errorCollection)
                    .cacheControl(ResponseHelper.noCacheControl).build();
        }
    }


    // Reads the test execution start date field from the test plan issue itself.
    private String formatStartDate(Issue issue) {
        return formatDate(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE), issue);
    }

    // Reads the test execution end date field from the test plan issue itself.
    private String formatEndDate(Issue issue) {
        return formatDate(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE), issue);
    }

    // Casts the field value to Date and formats it relative to now through the shared formatter
    // instance.
    private String formatDate(CustomField customField, Issue issue) {
        final Object startDateObj = issue.getCustomFieldValue(customField);
        return RavenDateFormatter.getInstance().formatRelative((Date) startDateObj);
    }

    // Returns one page of matching issue ids, or empty when no issue type is given or the built
    // JQL does not parse.
    private Optional<IdSearchResults> searchRequirementIssues(final List<IssueType> issueTypes, final List<Project> projects, final String fixVersion,
                                                              final String statusIds, final Resolution resolution, final ApplicationUser assignee,
                                                              final String contains, final String savedFilter, boolean previousVersions, final boolean unresolvedOnly,
                                                              final ApplicationUser currentUser, final int start, final int pageSize) throws SearchException {

        if (issueTypes.isEmpty()) {
            return Optional.empty();
        }

        String jql = buildJql(issueTypes, projects, fixVersion, statusIds, resolution, assignee, contains,
                savedFilter, previousVersions, unresolvedOnly);

        logger.debug("Search for Requirement Issues JQL: {}", jql);

        // Parsing runs as the current user; parse errors are not passed on, and the caller only
        // sees an empty result.
        final SearchService.ParseResult parseResult = searchService.parseQuery(currentUser, jql);
        if (parseResult.isValid()) {
            // a page size of -1 means all results
            PagerFilter pagerFilter = pageSize != -1
                    ? PagerFilter.newPageAlignedFilter(start, pageSize) : PagerFilter.getUnlimitedFilter();

            // Only ids are fetched, and the result carries the total that getTestPlans passes on
            // to each bean.
            return Optional.of(issueSearcher.searchIds(parseResult.getQuery(), currentUser, pagerFilter));
        }
        return Optional.empty();
    }

    // Builds the JQL string for the report filters. Example: type X, projects 10000 and 10001,
    // version 1.0 with previousVersions, statuses "Open,Done" give issueType in ("X") and project
    // in ('10000','10001') and fixVersion <= "1.0" and status in ('Open','Done') order by issuekey
    // desc.
    public String buildJql(final List<IssueType> issueTypes, final List<Project> projects, final String fixVersion,
                           final String statusIds, final Resolution resolution, final ApplicationUser assignee,
                           final String contains, final String savedFilter, boolean previousVersions, final boolean unresolvedOnly) {

        // An empty type list yields an empty string; searchRequirementIssues returns before
        // calling this in that case.
        if (issueTypes.isEmpty()) {
            return "";
        }

        // Type names are double-quoted so names containing spaces stay one JQL value.
        List<String> issueTypeNames = issueTypes.stream()
                .map(issueType -> "\"" + issueType.getName() + "\"").collect(Collectors.toList());
        String jql = "issueType in (" + Joiner.on(", ").join(issueTypeNames) + ")";

        // if a saved filter is selected, no more options will be added to the JQL
        if (savedFilter != null) {
            // The saved filter value is inserted as given, so it may be a filter id or a name;
            // version, status, resolution, assignee and text filters are ignored on this path.
            jql += " and filter = \"" + escapeJqlValue(savedFilter) + "\"";

            // restrict to the first project unless the report has a global scope
            if (CollectionUtils.isNotEmpty(projects) && !reportService.isGlobalScope()) {
                // Here the project id is unquoted and only the first project counts; in global
                // scope no project clause is added.
                jql += " and project in (" + projects.get(0).getId() + ")";
            }

            jql += " order by issuekey desc";
            return jql;
        }

        // otherwise, let's iterate on any set filters to obtain the JQL to be executed

        if (CollectionUtils.isNotEmpty(projects)) {
            // Without a saved filter every given project is included, each id in single quotes,
            // for example project in ('10000','10001').
            String ids = projects.stream().map(Project::getId)
                    .map(projectId -> "'" + projectId + "'")
                    .collect(Collectors.joining(","));
            jql += " and project in (" + ids + ")";
        }

        if (fixVersion != null) {
            // With previousVersions the clause compares with <= on the version, so earlier
            // versions match as well as the chosen one.
            if (previousVersions) {
                jql += " and fixVersion <= \"" + escapeJqlValue(fixVersion) + "\"";
            } else {
                jql += " and fixVersion = \"" + escapeJqlValue(fixVersion) + "\"";
            }
        }

        if (statusIds != null) {
            // Each comma-separated entry becomes its own escaped, single-quoted value; entries may
            // be names or ids, since the caller has already replaced numeric ids.
            List<String> statuses = Lists.newArrayList(statusIds.split(","));
            String statusIdsArray = statuses.stream()
                    .map(s -> "'" + escapeJqlValue(s) + "'")
                    .collect(Collectors.joining(","));
            jql += " and status in (" + statusIdsArray + ")";
        }

        // A known resolution is matched by its name; the unresolved-only clause is used only when
        // no Resolution object was found.
        if (resolution != null) {
            jql += " and resolution = \"" + escapeJqlValue(resolution.getName()) + "\"";
        } else {
            if (unresolvedOnly) {
                jql += " and resolution = \"Unresolved\"";
            }
        }

        if (assignee != null) {
            jql += " and assignee = \"" + escapeJqlValue(assignee.getName()) + "\"";
        }

        // The text is trimmed first, so a blank string adds nothing; otherwise the same escaped
        // value is tried as an exact issue key or as a full-text search.
        String requirementSearch = StringUtils.trimToEmpty(contains);
        if (StringUtils.isNotEmpty(requirementSearch)) {
            String escapedSearch = escapeJqlValue(requirementSearch);
            jql += " and (issuekey = \"" + escapedSearch + "\" or text ~ \"" + escapedSearch + "\")";
        }

        // sort requirement issues by key in descending order
        jql += " order by issuekey desc";

        return jql;
    }

    // escapes backslashes and quotes so a value cannot break out of its quoted JQL literal
    private static String escapeJqlValue(final String value) {
        // Null passes through unchanged, so callers must guard against it before concatenating.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // a"b becomes a\"b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }

    // Marks the test plan report as the user's last opened report for this project.
    private void updateLastProjectReport(Project project) {
        userPreferences.setLastReport(UserUtil.getLoggedInUser(), project, PREFERENCES_KEY);
    }

    // Marks the test plan report as the user's last opened report in global scope.
    private void updateLastGlobalReport() {
        userPreferences.setLastGlobalReport(UserUtil.getLoggedInUser(), PREFERENCES_KEY);
    }

    /**
     * Converts RequirementCoverageFiltersBean to TestPlanReportPreferences
     *
     * @param requirementCoverageFiltersBean the filters to convert
     * @return TestPlanReportPreferences
     */
    private TestPlanReportPreferences toPreferences(RequirementCoverageFiltersBean requirementCoverageFiltersBean) {
        TestPlanReportPreferences testPlanReportPreferences = new TestPlanReportPreferences();

        // The flag is copied as-is; the other fields are looked up or copied below.
        testPlanReportPreferences.setIncludePreviousVersions(requirementCoverageFiltersBean.isIncludePreviousVersions());

        // The assignee name becomes a user bean built for the logged-in viewer; an unknown name
        // leaves the assignee unset.
        if (requirementCoverageFiltersBean.getAssignee() != null) {
            ApplicationUser applicationUser = userManager.getUserByName(requirementCoverageFiltersBean.getAssignee());
            if (applicationUser != null) {
                testPlanReportPreferences.setAssignee(userBeanFactory.createBean(applicationUser, UserUtil.getLoggedInUser()));
            }
        }

        testPlanReportPreferences.setContains(requirementCoverageFiltersBean.getContains());

        // Only an all-numeric value is treated as a filter id and looked up with the logged-in
        // user's context; a non-numeric value or a missing filter leaves the saved filter unset.
        if (requirementCoverageFiltersBean.getSavedFilter() != null && StringUtils.isNumeric(requirementCoverageFiltersBean.getSavedFilter())) {
            JiraServiceContextImpl jiraServiceContext = new JiraServiceContextImpl(UserUtil.getLoggedInUser());
            SearchRequest savedFilterRequest = searchRequestService.getFilter(jiraServiceContext, new Long(requirementCoverageFiltersBean.getSavedFilter()));

            if (savedFilterRequest != null) {
                testPlanReportPreferences.setSavedFilter(new SavedFilterResource.FilterSearchBean(savedFilterRequest));
            }
        }

        // Version, status, resolution, components and projects are copied raw, so a status may be
        // stored as ids or names, as the caller gave it.
        testPlanReportPreferences.setFilterVersion(requirementCoverageFiltersBean.getFixVersion());
        testPlanReportPreferences.setWorkflowStatusId(requirementCoverageFiltersBean.getStatus());
        testPlanReportPreferences.setResolutionId(requirementCoverageFiltersBean.getResolution());
        testPlanReportPreferences.setComponents(requirementCoverageFiltersBean.getComponents());
        testPlanReportPreferences.setProjects(requirementCoverageFiltersBean.getProjects());

        return testPlanReportPreferences;
    }

    // Passes null preferences, which makes the two-argument overload load the user's stored
    // preferences.
    private CoverageFilterBean buildFilterBean(List<Project> projects) {
        return buildFilterBean(projects, null);
    }

    /**
     * Mount the FilterBean
     *
     * @param projects the Jira Projects
     * @param prefs the preferences to use; loaded from the user's preferences when null
     *
     * @return the FilterBean
     */
    private CoverageFilterBean buildFilterBean(List<Project> projects, @Nullable TestPlanReportPreferences prefs) {
        // Builds the filter panel data: every resolution, the dialog flag, the preferences as
        // JSON, the project list and the first project's versions.
        CoverageFilterBean fb = new CoverageFilterBean();

        // Every resolution is offered, each as a short bean with URLs built from the base URLs.
        final List<ReportResolutionJsonBean> resolutions = resolutionManager.getResolutions().stream()
                .map(input -> ReportResolutionJsonBean.shortBean(input, baseUrls))
                .collect(Collectors.toList());
        fb.setResolutions(resolutions);
        fb.setRequiresExperimentalDialog2(PluginUtil.requiresExperimentalDialog2());

        if (prefs == null) {
            // Only this loading path can change the scope; preferences passed in by the caller are
            // used unchanged.
            prefs = loadPreferences(projects);

            // When no project list is stored, the given project keys are used and the scope is set
            // to "filter".
            if (prefs.getProjects() == null) {
                // when no projects are stored, set all given projects
                prefs.setProjects(projects.stream().map(Project::getKey).collect(Collectors.toList()));
                // and change scope
                fb.setScope("filter");
            }
        }

        // Serialized after the project defaulting above, so the JSON includes any filled-in
        // project list.
        fb.setPrefsJson(gson.toJson(prefs));
        fb.setProjects(prefs.getProjects());

        // Versions come only from the first project; an empty project list leaves versions unset.
        if (CollectionUtils.isNotEmpty(projects)) {
            fb.setVersions(VersionJsonBean.shortBeans(versionManager.getVersions(projects.get(0).getId()), baseUrls));
        }

        return fb;
    }

    // Global scope reads the global preferences, otherwise those of the first project; a missing
    // record becomes empty defaults.
    private TestPlanReportPreferences loadPreferences(final List<Project> projects) {
        if (reportService.isGlobalScope()) {
            return userPreferences.getGlobalTestPlanReportPreferences(UserUtil.getLoggedInUser()).orElse(new TestPlanReportPreferences());
        }

        TestPlanReportPreferences prefs = userPreferences.getTestPlanReportPreferences(UserUtil.getLoggedInUser(),
                projects.get(0)).orElse(new TestPlanReportPreferences());

        // A single numeric status id is swapped for the name of the first status with that id; a
        // list such as "1,3" fails isDigits and stays as is, and an id with no match is also kept.
        if (NumberUtils.isDigits(prefs.getWorkflowStatusId())) {
            statusManager.getStatuses().stream()
                    .filter(status -> Objects.equals(status.getId(), prefs.getWorkflowStatusId()))
                    .findFirst()
                    .ifPresent(status -> prefs.setWorkflowStatusId(status.getName()));
        }

        return prefs;
    }

    // Converts the filters to preferences and stores them for the logged-in user and project; an
    // empty result means success, otherwise it holds the localized error text.
    private Optional<String> savePreferences(final Project project, final RequirementCoverageFiltersBean requirementCoverageFiltersBean) {
        Optional<ApplicationUser> userOpt = UserUtil.getLoggedInUserOpt();

        if (!userOpt.isPresent()) {
            logger.error("Error building filters values. Logged in user is not present");

            return Optional.of(i18nHelper.getText("common-report-error-saving-preferences"));
        }

        this.userPreferences.saveTestPlanReportPreferences(userOpt.get(),
                project,
                toPreferences(requirementCoverageFiltersBean));

        return Optional.empty();
    }

    // Same as savePreferences, but stores the preferences in the user's global scope instead of
    // under a project.
    private Optional<String> saveGlobalPreferences(final RequirementCoverageFiltersBean requirementCoverageFiltersBean) {
        Optional<ApplicationUser> userOpt = UserUtil.getLoggedInUserOpt();

        if (!userOpt.isPresent()) {
            logger.error("Error building filters values. Logged in user is not present");

            return Optional.of(i18nHelper.getText("common-report-error-saving-preferences"));
        }

        this.userPreferences.saveGlobalTestPlanReportPreferences(userOpt.get(), toPreferences(requirementCoverageFiltersBean));

        return Optional.empty();
    }
}
