/*
 * Serves the REST endpoints under /testexec that read and change the tests of a test execution
 * issue. Tests can be listed as a filtered, sorted data table, added as test runs (directly or
 * through test sets), reordered, deleted, executed with a status, assigned, and checked against
 * linked test plans. Most endpoints run the same steps: a null key gets 400, the issue is loaded
 * through IssueManager and gets 404 unless it is a test execution or sub-task test execution, a
 * permission is checked, and each test's run is found by the pair of issue ids before
 * TestRunManager or TestRunService does the work. Changing endpoints then rebuild the execution
 * status bar through TestExecBeanFactory so the client can refresh its counts. The table endpoint
 * also reads and writes per-user state as it runs: the table sort column, the column-layout sort
 * and the saved filter text for each execution issue id.
 */
package com.soldara.raven.rest.internal.testexec;

import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.exception.LinkCreationException;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.MoveBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestRunBulkExecuteResultBean;
import com.soldara.raven.beans.TestRunExecuteResultBean;
import com.soldara.raven.beans.TestSetBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.TestRunSorter;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.history.RavenChangeHistoryService;
import com.soldara.raven.issue.view.testexec.beans.IssueKeyTestVersion;
import com.soldara.raven.issue.view.testexec.beans.TestExecAddResultBean;
import com.soldara.raven.issue.view.testexec.beans.TestExecBeanFactory;
import com.soldara.raven.issue.view.testexec.beans.TestExecDeleteResultBean;
import com.soldara.raven.issue.view.testexec.beans.TestExecFiltersBean;
import com.soldara.raven.issue.view.testexec.beans.TestExecTestBean;
import com.soldara.raven.issue.view.testexec.beans.TestExecUpdateBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.testrun.TestRunColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import com.soldara.raven.query.QueryIssuesManager;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.beans.ArchivedTestRunBean;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanLinkCreator;
import com.soldara.raven.service.TestRunAssigneeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.FilterUtils;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenCustomFieldUtil;
import com.soldara.raven.util.TestExecFilterProps;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers called without a receiver, such as parseOptions, configureOptions, getParameter,
 * getRequestParameters, licenseErrorOrNull, isSortRequested, applySortPreferences and queryIssues,
 * come from AbstractDataTableResource. ColumnDefinition and SortOrderBean are also used here
 * without an import. Every endpoint is a separate request, and the only per-request state lives in
 * parameters and locals, so no field is changed after construction.
 */
@Path("/testexec")
public class TestExecResource extends AbstractDataTableResource {
    private static final Logger LOG = LoggerFactory.getLogger(TestExecResource.class);

    /**
     * i18n key of the error returned with 401 when the caller cannot edit the execution. The add,
     * move, delete and rank endpoints all use it.
     */
    private static final String NO_PERMISSION_TO_EDIT_KEY = "admin.errors.issues.no.permission.to.edit";
    /**
     * Names of the test execution filter properties that the table endpoint passes to
     * configureOptions. The set is wrapped as unmodifiable because one static instance is shared
     * by all requests.
     */
    private static final Set<String> FILTER_PROPERTY_NAMES = Collections.unmodifiableSet(Sets.newHashSet(TestExecFilterProps.TESTSET.getName(),
            TestExecFilterProps.TESTRUNSTATUS.getName(),
            TestExecFilterProps.TESTRUNASSIGNEE.getName(),
            TestExecFilterProps.TESTRUN_EXECUTED_BY.getName(),
            TestExecFilterProps.TESTRUN_BEGIN_DATE.getName(),
            TestExecFilterProps.TESTRUN_END_DATE.getName(),
            TestExecFilterProps.TESTRUN_OVERALL_COMMENTS.getName()));
    private static final String SPACE = " ";

    private final TestRunManager testRunManager;
    private final TestRunRepository testRunRepository;
    private final TestRunService testRunService;
    private final TestExecBeanFactory testExecBeanFactory;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestPlanLinkCreator testPlanLinkCreator;
    private final IssueManager issueManager;
    private final IssueService issueService;
    private final RavenIssueService ravenIssueService;
    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;
    private final TestStatusManager testStatusManager;
    private final DataTablePreferences dataTablePreferences;
    private final PermissionService permissionService;
    private final UserManager userManager;
    private final QueryIssuesManager queryIssuesManager;
    private final RavenUserPreferences userPreferences;
    private final CustomFieldManager customFieldManager;
    /**
     * Has the same type as issueTypeService but is passed only to the bulk user-custom-field
     * lookup in getBulkCustomFields.
     */
    private final RavenIssueTypeService issueTypeLookup;
    private final TestRunAssigneeService testRunAssigneeService;
    private final AvatarService avatarService;
    private final SearchService searchService;
    private final DataSetFactory dataSetFactory;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final TestRunColumnLayoutManager columnLayoutManager;
    private final TestRunSorter testRunSorter;
    private final DynamicTestPlanService dynamicTestPlanService;
    private final EnterpriseService enterpriseService;
    private final RavenChangeHistoryService changeHistoryService;

    /**
     * Constructor.
     *
     * @param testRunManager          the testRunManager
     * @param testRunRepository       the testRunRepository
     * @param testRunService          the testRunService
     * @param testExecBeanFactory     the testExecBeanFactory
     * @param issueLinkManager        the TestExec Issue Link Manager
     * @param ravenIssueService       the RavenIssue Manager
     * @param issueManager            the Issue Manager
     * @param issueService            the Issue Service
     * @param i18nHelper              the I18n Helper
     * @param issueTypeService        the Raven Issue Type service
     * @param licenseService          the License Service
     * @param testStatusManager       the Test Status Manager
     * @param dataTablePreferences    the Data Table Preferences
     * @param permissionService       the Permission Service
     * @param userManager             the User Manager
     * @param queryIssuesManager      the Query Issues Manager
     * @param testPlanLinkCreator     the Test Plan Link Creator
     * @param userPreferences         the User Preferences
     * @param searcher                 the Issue Searcher
     * @param columnLayoutManager     the Column Layout Manager.
     * @param testRunSorter           the Test Run Sorter.
     * @param customFieldManager      the Custom Field Manager.
     * @param issueTypeLookup         the Issue Type Lookup.
     * @param testRunAssigneeService  the TestRun Assignee Service
     * @param avatarService           Avatar Service
     * @param searchService           the Search Service
     * @param dataSetFactory          the Data Set Factory
     * @param archivableEntityFilter  Archivable Entity Filter
     * @param dynamicTestPlanService Dynamic Test Plan Service
     * @param enterpriseService       the Xray Enterprise Service
     * @param changeHistoryService    the Change History Service
     */
    //CHECKSTYLE:OFF
    public TestExecResource(final TestRunManager testRunManager, final TestRunRepository testRunRepository,
                            final TestRunService testRunService, final TestExecBeanFactory testExecBeanFactory,
                            final RavenIssueLinkManager issueLinkManager,
                            final TestPlanLinkCreator testPlanLinkCreator,
                            final RavenIssueService ravenIssueService,
                            final IssueManager issueManager, final IssueService issueService,
                            final I18nHelper i18nHelper, final RavenIssueTypeService issueTypeService,
                            final LicenseService licenseService, final TestStatusManager testStatusManager,
                            final DataTablePreferences dataTablePreferences,
                            final PermissionService permissionService,
                            final UserManager userManager, final QueryIssuesManager queryIssuesManager,
                            final RavenUserPreferences userPreferences,
                            final IssueSearcher searcher, final TestRunColumnLayoutManager columnLayoutManager,
                            final TestRunSorter testRunSorter, final CustomFieldManager customFieldManager,
                            final RavenIssueTypeService issueTypeLookup,
                            final TestRunAssigneeService testRunAssigneeService,
                            final AvatarService avatarService,
                            final SearchService searchService, final DataSetFactory dataSetFactory,
                            final ArchivableEntityFilter archivableEntityFilter,
                            final DynamicTestPlanService dynamicTestPlanService,
                            final EnterpriseService enterpriseService,
                            final RavenChangeHistoryService changeHistoryService) {
        // licenseService and searcher go only to the superclass, and no field in this class keeps
        // them; the license checks and issue queries called later work through that superclass.
        super(licenseService, searcher);
        this.testRunManager = testRunManager;
        this.testRunRepository = testRunRepository;
        this.testRunService = testRunService;
        this.testExecBeanFactory = testExecBeanFactory;
        this.issueLinkManager = issueLinkManager;
        this.testPlanLinkCreator = testPlanLinkCreator;
        this.ravenIssueService = ravenIssueService;
        this.issueManager = issueManager;
        this.issueService = issueService;
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
        this.testStatusManager = testStatusManager;
        this.dataTablePreferences = dataTablePreferences;
        this.permissionService = permissionService;
        this.userManager = userManager;
        this.queryIssuesManager = queryIssuesManager;
        this.userPreferences = userPreferences;
        this.columnLayoutManager = columnLayoutManager;
        this.testRunSorter = testRunSorter;
        this.customFieldManager = customFieldManager;
        this.issueTypeLookup = issueTypeLookup;
        this.testRunAssigneeService = testRunAssigneeService;
        this.avatarService = avatarService;
        this.searchService = searchService;
        this.dataSetFactory = dataSetFactory;
        this.archivableEntityFilter = archivableEntityFilter;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.enterpriseService = enterpriseService;
        this.changeHistoryService = changeHistoryService;
    }
    //CHECKSTYLE:ON

    /**
     * Returns the list of archived Test Runs associated with the Test Exec Issue.
     *
     * @param testExecKey Issue Key for TestExec.
     * @return the archived Test Runs as {@link com.soldara.raven.rest.internal.beans.ArchivedTestRunBean},
     * or an error response.
     */
    @GET
    @Path("{testexeckey}/testruns/archived")
    public Response getArchivedTestRuns(@PathParam("testexeckey") String testExecKey) {
        // A missing key is rejected with 400 before any lookup, using the message key for the test
        // execution key.
        if (testExecKey == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("test-testrun.error.test-execution-key-required"));
        }
        // The key is trimmed here, unlike in the other endpoints, so a key with surrounding
        // whitespace still resolves on this path.
        final MutableIssue testExec = issueManager.getIssueObject(testExecKey.trim());
        // Anything for which isExecutionIssue is false, including a key that matched no issue,
        // falls through to the 404 at the end.
        if (issueTypeService.isExecutionIssue(testExec)) {
            // Only archived runs are requested. The unarchived ones are served by the table
            // endpoint.
            List<TestRunAdapter> archivedTestRuns = testRunManager.getTestRunAdaptersForExecution(testExec, ArchiveFilterMode.ARCHIVED_ENTITIES_ONLY);
            List<ArchivedTestRunBean> beans = archivedTestRuns.stream()
                    .map(this::toArchivedTestRunBean)
                    .collect(Collectors.toList());
            // The list is returned with no-cache headers, so a client re-fetch after archiving or
            // restoring sees current data.
            return Response.ok(beans).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
        }
        return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testExecKey));
    }

    private ArchivedTestRunBean toArchivedTestRunBean(TestRunAdapter run) {
        return ArchivedTestRunBean.forTestExecutionContext(run, Optional.ofNullable(testStatusManager.getStatusById(run.getTestRun().getStatus()))
                .orElse(NativeTestRunStatus.TODO));
    }

    /**
     * Builds the data table of the execution's test runs. Options are parsed from the request,
     * column sort and table sort preferences are applied, the JQL filter of the active tab is
     * validated, and the wrapper is built with the status bar. A JQL filter that fails validation
     * does not fail the request: the saved filters are cleared, every filter string is reset,
     * options are parsed again from scratch, and the validation message goes back as filterError.
     * The filters in use are then saved for the user.
     */
    @POST
    @Path("{testExecKey}/gettests")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTests(@PathParam("testExecKey") String testExecKey) {
        if (testExecKey == null) {
            return testExecKeyRequired();
        }
        // The current user is needed only for clearing and saving this execution's filters at the
        // end.
        final ApplicationUser user = UserUtil.getLoggedInUser();
        LOG.debug("Retrieving Test Execution tests");

        final Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }

        // The active filter tab decides which JQL filter applies and is also passed to
        // configureOptions.
        final FilterTab activeTab = getActiveTab();
        // An empty ColumnDefinition array is passed here. Column-based sorting is added afterwards
        // by configureTestRunSorter, which knows the user's visible columns for the project.
        DataTableOptions opts = configureOptions(parseOptions(new DataTableOptions()), new ColumnDefinition[0], FILTER_PROPERTY_NAMES, activeTab);
        // The column-layout sort is applied before the table sort preferences, so a saved table
        // sort applied next is the last to touch the options.
        configureTestRunSorter(opts, testExec.getProjectObject());
        applyTableSortPreferences(dataTablePreferences, opts);
        // The status bar reloads the issue by key rather than reusing testExec. Both lookups use
        // the same key.
        final ExecStatusBarBean statusBar = testExecBeanFactory.createStatusBar(issueManager.getIssueObject(testExecKey));
        // basicTabJql and filtersValue are only carried through to the wrapper and the saved
        // filters. Only the tab's JQL filter is validated.
        String jql = getParameter("basicTabJql");
        String queryString = getParameter("filtersValue");
        String jqlFilter = getJqlFilter(activeTab);
        String filterError = "";
        // A blank value, or the literal text "null" sent by a client, skips validation. Both are
        // then passed on unchanged.
        if (StringUtils.isNotBlank(jqlFilter) && !StringUtils.equals(jqlFilter, "null")) {
            final OperationResult validationResult = FilterUtils.validateFilter(jqlFilter, opts, dataSetFactory.createDataSet(), searchService);
            // On failure, the saved filters for this user and execution are cleared first. All
            // three filter strings are then set to empty, so the call to saveFilters below stores
            // empty strings, not the rejected filter.
            if (!validationResult.isSuccessful()) {
                clearFilters(testExecKey, user);
                jqlFilter = "";
                queryString = "";
                jql = "";
                filterError = validationResult.getMessage();
                // Reparsing from a fresh DataTableOptions drops the filter property names, the tab
                // and the column sort set above, so the table is built unfiltered with the
                // request's plain options.
                opts = parseOptions(new DataTableOptions());
            }
        }
        DataWrapperBean<TestExecTestBean> dt = testExecBeanFactory.createDataWrapper(testExec, getRequestParameters(), opts, statusBar, jqlFilter, queryString, filterError);
        // force is false, so nothing is saved when filtersValue was absent (null). After a failed
        // validation queryString is "", not null, so the empty filter is saved.
        saveFilters(testExecKey, user, jql, queryString, false);
        LOG.debug("Test Execution tests retrieved.");
        return RavenCustomFieldUtil.mapValueResponse(dt);
    }

    /**
     * When the request asks for a sort, the requested column position is stored as the table sort
     * preference. Otherwise any saved table sort is applied to the options, and a null saved sort
     * leaves them unchanged.
     */
    private void applyTableSortPreferences(final DataTablePreferences dataTablePreferences, DataTableOptions opts) {
        if (isSortRequested()) {
            dataTablePreferences.saveSortColumn((opts.getPositionLength()));
        } else {
            Optional.ofNullable(dataTablePreferences.getSavedSort())
                    .ifPresent(sortPreferences -> applySortPreferences(sortPreferences, opts));
        }
    }

    /**
     * Reads activeTab from the filtersValue parameter as JSON. A missing or blank parameter, JSON
     * that is not an object, an object without activeTab, or a name that FilterTab.getByName does
     * not know all give BASIC; for example {"activeTab":"x"}, where x is not a known name, gives
     * BASIC.
     */
    @Nonnull
    private FilterTab getActiveTab() {
        return Optional.ofNullable(getRawParameter("filtersValue"))
                .filter(StringUtils::isNotBlank)
                .map(value -> new JsonParser().parse(value))
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .filter(json -> json.has("activeTab"))
                .map(json -> json.get("activeTab"))
                .map(JsonElement::getAsString)
                .flatMap(FilterTab::getByName)
                .orElse(FilterTab.BASIC);
    }

    /**
     * The requested sort is stored first and the column-layout sort is read back after that, so a
     * sort asked for in this request wins over the one saved earlier. With nothing saved at all,
     * the default sort is applied to the same column set.
     */
    private void configureTestRunSorter(final DataTableOptions opts, final Project project) {
        ColumnDefinition[] allColumns = getColumnsForProject(project);
        applyColumnLayout(allColumns);
        columnLayoutManager.getSortPreferences()
                .map(sort -> applyColumnSort(opts, allColumns, sort))
                .orElseGet(() -> applyDefaultSort(opts, allColumns));
    }

    /**
     * Whatever getRequestedSort yields for these columns is stored as the column-layout sort. An
     * empty result stores nothing and keeps the earlier preference.
     */
    private void applyColumnLayout(final ColumnDefinition[] allColumns) {
        getRequestedSort(allColumns)
                .ifPresent(columnLayoutManager::saveSortPreferences);
    }

    /**
     * There must be a logged-in user: without one this throws IllegalStateException. This affects
     * the table endpoint and the configured-order endpoint, which both build columns this way.
     */
    private ColumnDefinition[] getColumnsForProject(final Project project) {
        return UserUtil.getLoggedInUserOpt()
                .map(user -> buildColumns(user, project))
                .orElseThrow(() -> new IllegalStateException("No logged in user"));
    }

    /**
     * Builds the columns in array order: rank, status, then the user's visible columns for the
     * project. The positions are not array indexes: rank keeps the position defined in
     * DataTableColumn, and the visible columns are numbered from 2 upwards.
     */
    private ColumnDefinition[] buildColumns(final ApplicationUser user, final Project project) {
        final List<ColumnLayoutItem> columns = columnLayoutManager.getColumnLayout(user, project)
                .getVisibleColumnLayoutItems();
        // With three visible columns, they get positions 2, 3 and 4, so statusPosition is 3 + 2 =
        // 5, one past the last visible column.
        List<ColumnDefinition> columnDefinitions = IntStream.range(0, columns.size())
                .mapToObj(position -> new ColumnDefinition(columns.get(position).getId(), position + 2))
                .collect(Collectors.toList());

        // Rank comes first, status right after the visible columns
        final int statusPosition = columnDefinitions.size() + 2;
        return Stream.concat(
                Stream.of(
                        Pair.of(DataTableColumn.RANK.getColumn().getId(), DataTableColumn.RANK.getColumn().getPosition()),
                        Pair.of(DataTableColumn.STATUS.getColumn().getId(), statusPosition))
                        .map(pair -> new ColumnDefinition(pair.getKey(), pair.getValue())),
                columnDefinitions.stream())
                .toArray(ColumnDefinition[]::new);
    }

    /**
     * Writes the current column-sort order of the execution's runs into their stored ranks. A null
     * key gets 400; the rest of the checks and the write happen in applyRankOrder.
     */
    @POST
    @Path("{testExecKey}/applyOrderToRank")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response applyOrderToRank(@PathParam("testExecKey") String testExecKey) {
        return Optional.ofNullable(testExecKey)
                .map(key -> applyRankOrder(testExecKey))
                .orElseGet(this::testExecKeyRequired);
    }

    /**
     * Returns the saved column-layout sort, together with that column's position in the current
     * user's columns, for the project of the given issue. A null key, an unknown issue, an issue
     * without a project, no saved sort, or a saved column that is no longer among the columns all
     * end in 404 with the fixed text "No order configured".
     */
    @GET
    @Path("{testExecKey}/configuredTestOrder")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfiguredTestOrder(@PathParam("testExecKey") String testExecKey) {
        return Optional.ofNullable(testExecKey)
                .map(issueManager::getIssueObject)
                .map(Issue::getProjectObject)
                .flatMap(this::getConfiguredSortOrder)
                .map(Response::ok)
                .map(Response.ResponseBuilder::build)
                .orElseGet(() -> ResponseHelper.errorResponse(Response.Status.NOT_FOUND, "No order configured"));
    }

    /**
     * Empty when no column-layout sort has been saved. Otherwise the result depends on whether
     * that column still appears for the project.
     */
    private Optional<SortOrderBean> getConfiguredSortOrder(final Project project) {
        return columnLayoutManager.getSortPreferences()
                .flatMap(configuredOrder -> getSortOrder(configuredOrder, project));
    }

    /**
     * Pairs the saved sort with the column position found for it, so the client gets both the
     * column and where it sits in the table.
     */
    private Optional<SortOrderBean> getSortOrder(final ColumnSortPreferences order, final Project project) {
        return findColumnIndex(order, project)
                .map(integer -> new SortOrderBean(order, integer));
    }

    /**
     * Returns the position field of the first column whose id matches the saved sort column, not
     * the array index. For a sort on status with three visible columns, the result is 5.
     */
    private Optional<Integer> findColumnIndex(final ColumnSortPreferences sort, final Project project) {
        return Stream.of(getColumnsForProject(project))
                .filter(column -> StringUtils.equals(column.getColumnId(), sort.getColumn()))
                .findFirst()
                .map(ColumnDefinition::getPosition);
    }

    /**
     * Returns 404 when the issue is missing or is not a test execution, and 401 when the caller
     * cannot edit it. Only an editable execution reaches applyRank.
     */
    private Response applyRankOrder(final String testExecKey) {
        return Optional.ofNullable(issueManager.getIssueObject(testExecKey))
                .filter(issue -> !isNotTestExecution(issue))
                .map(issue -> permissionService.canEdit(issue) ? applyRank(issue)
                        : ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText(NO_PERMISSION_TO_EDIT_KEY)))
                .orElseGet(() -> testExecNotFound(testExecKey));
    }

    /**
     * Returns 400 with the message that a test execution key is required. Callers also use it when
     * test keys or the request body are missing, so the message stays the same in those cases.
     */
    private Response testExecKeyRequired() {
        String message = i18nHelper.getText("view-issue-testexec-tests-section.error.testexec-required");
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
    }

    /**
     * Returns 404 with the not-found message, with the requested key put into the text.
     */
    private Response testExecNotFound(final String testExecKey) {
        String message = i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testExecKey);
        return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
    }

    /**
     * Loads the runs as the ranking query returns them, has TestRunSorter write the current sort
     * order into their ranks, and then stores RANK as the column-layout sort. After that the table
     * reads back in exactly the order that was just written.
     */
    private Response applyRank(final Issue testExec) {
        List<TestRun> testRuns = testRunManager.getTestRunsForRanking(testExec);
        testRunSorter.applyOrderToRank(testRuns);
        columnLayoutManager.saveSortPreferences(new ColumnSortPreferences(DataTableColumn.RANK.getColumn().getId(), true));
        return Response.ok()
                .build();
    }
    
    /**
     * Adds tests to the execution, given as test or test set keys in the body, and returns the new
     * status bar, the number of test runs reported as created, and per-key error messages. Errors
     * for single keys do not fail the request, which still returns 200. An assignee that cannot be
     * resolved returns 404. isCustomField switches the assignee to be read from each test's user
     * field instead of one shared user.
     */
    @POST
    @Path("{testExecKey}/test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTests(@PathParam("testExecKey") String testExecKey, TestExecUpdateBean update, @QueryParam("isCustomField") boolean isCustomField) {
        LOG.debug("Adding Test Execution tests");
        if (testExecKey == null || update == null || update.getKeys().length == 0) {
            return testExecKeyRequired();
        }

        final MutableIssue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }
        if (!permissionService.canEdit(testExec)) {
            String message = i18nHelper.getText(NO_PERMISSION_TO_EDIT_KEY);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        List<String> errorMsgs = new ArrayList<>();
        List<Issue> tests;

        try {
            tests = createTestRuns(testExec, update.getKeys(), update.getAssignee(), update.getKeyTestVersion(), errorMsgs, update.isIgnoreDisallowedTestStatuses(), isCustomField);
        } catch (final UserNotFoundException e) {
            LOG.error("Assignee not found: {}", update.getAssignee(), e);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, e.getMessage());
        }

        ExecStatusBarBean statusBar = testExecBeanFactory.createStatusBar(testExec);
        TestExecAddResultBean testExecAddResultBean = new TestExecAddResultBean(statusBar, tests.size(), errorMsgs);
        LOG.debug("Tests added to Test Execution.");
        return Response.ok().entity(testExecAddResultBean).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Turns the keys into a set of test issues, then creates runs through one of three
     * TestRunManager calls. Keys that are not tests or test sets, empty test sets and archived
     * tests add an error message and are skipped; the other keys still go on. A test set adds its
     * unarchived linked tests. The returned list holds the test issues of the pairs the manager
     * flagged true.
     */
    private List<Issue> createTestRuns(Issue testExec, String[] testKeys, String assignee, List<IssueKeyTestVersion> testVersions, List<String> errorMsgs, boolean ignoreDisallowedTestStatuses, boolean isCustomField)
            throws UserNotFoundException {
        // Only these two types are accepted as keys. Anything else, including a key that matched
        // no issue, gets the not-found message below.
        EnumSet<RavenIssueType> types = EnumSet.of(RavenIssueType.TEST, RavenIssueType.TESTSET);
        // Insertion-ordered and without duplicates: a test given directly and also through a test
        // set, or through two sets, is added once, and runs are created in the order the keys were
        // given.
        Set<Issue> tests = new LinkedHashSet<>();
        List<Pair<TestRun, Boolean>> createdRuns;
        LOG.debug("     ~^~^~^~^ #### Creating Test Runs");
        final long start = System.nanoTime();
        for (String key : testKeys) {
            Issue testIssue = issueManager.getIssueObject(key);
            // With ignoreDisallowedTestStatuses, a key whose issue is missing or has a status not
            // allowed for execution, and which issueTypeService.isTest accepts, is skipped with no
            // error message.
            if (ignoreDisallowedTestStatuses && (testIssue == null || !permissionService.isTestStatusAllowed(testIssue)) && issueTypeService.isTest(testIssue)) {
                continue;
            }
            // A missing issue gets type null, so the next check treats it like a key of the wrong
            // type.
            RavenIssueType type = testIssue == null ? null : issueTypeService.getIssueTypeDef(testIssue.getIssueType());
            if (type == null || !types.contains(type)) {
                errorMsgs.add(i18nHelper.getText("view-issue-testexec-tests-section.test_or_testset_notfound", key));
            } else if (type == RavenIssueType.TESTSET) {
                //noinspection unchecked
                final List<Issue> outwardLinkedUnarchivedIssues = issueLinkManager.getOutwardLinkedUnarchivedIssues(testIssue, RavenIssueLinkType.TESTSET_TEST);
                // A set with no unarchived tests adds an error naming the set, not the key typed
                // in, and adds nothing.
                if (outwardLinkedUnarchivedIssues.isEmpty()) {
                    errorMsgs.add(i18nHelper.getText("view-issue-testexec-tests-section.empty-test-set", testIssue.getKey()));
                } else {
                    // Skip tests with a disallowed status when requested
                    final List<Issue> outwardLinkedIssues = outwardLinkedUnarchivedIssues
                            .stream()
                            .filter(issueFromSet -> !ignoreDisallowedTestStatuses || permissionService.isTestStatusAllowed(issueFromSet))
                            .collect(Collectors.toList());
                    tests.addAll(outwardLinkedIssues);
                }
            } else { //type == Test
                // Both archive checks are asked. A test that is neither not-archived nor archived
                // according to the filter is skipped without any message.
                if (archivableEntityFilter.isNotArchived(testIssue)) {
                    tests.add(testIssue);
                } else if (archivableEntityFilter.isArchived(testIssue)) {
                    errorMsgs.add(i18nHelper.getText("raven-archiving.create-test-run-failed-due-to-archived-test", key));
                }
            }
        }
        // In custom-field mode each test gets its own assignee, read from that test's user field
        // named by assignee. The LinkedHashMap keeps the test order for the manager.
        if (isCustomField) {
            Map<Issue, String> issueAssigneeMap = new LinkedHashMap<>();
            for (Issue test : tests) {
                issueAssigneeMap.put(test, testRunAssigneeService.getUserFieldValue(assignee, test));
            }
            createdRuns = testRunManager.addTestRunsWithAssignees(testExec, issueAssigneeMap);
        } else {
            // Otherwise the assignee is resolved once and the same user is used for every run.
            final String assigneeKey = testRunAssigneeService.resolveAssignee(assignee);
            final ApplicationUser user = userManager.getUserByKey(assigneeKey);
            // Version-specific runs are created only on an enterprise instance and only when
            // versions were sent. Otherwise the plain set of tests is used and any versions are
            // ignored.
            if (enterpriseService.isXrayEnterprise() && CollectionUtils.isNotEmpty(testVersions)) {
                // Version entries for keys that were rejected or skipped above are dropped, so
                // versions can only add runs for tests that passed validation.
                List<IssueKeyTestVersion> issueTestVersions = filterVersionsByIssues(testVersions, tests);
                createdRuns = testRunManager.createTestRunsForVersions(testExec, issueTestVersions, user);
            } else {
                createdRuns = testRunManager.createTestRuns(testExec, tests, user);
            }
        }
        // Keeps only pairs whose Boolean is true and maps each run back to its test issue through
        // its test issue id. addTests reports the size of this list as the count.
        List<Issue> result = createdRuns.stream().filter(Pair::getRight)
                .collect(Collectors.toList()).stream()
                .map(Pair::getLeft)
                .map(TestRun::getTestIssueId)
                .map(issueManager::getIssueObject)
                .collect(Collectors.toList());

        // Duration in milliseconds from before the key loop to after creating the runs, for the
        // debug log.
        final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        LOG.debug("     ~^~^~^~^ #### Test Runs created. Elapsed Time: {}", elapsedTime);
        LOG.debug("     ~^~^~^~^ #### Test Runs created. Elapsed Time: {}", elapsedTime);
        return result;
    }

    /**
     * Keeps the version entries whose issue key is among the collected tests, in their original
     * order. For entries A, B and C and tests {A, C}, the A and C entries remain.
     */
    private List<IssueKeyTestVersion> filterVersionsByIssues(final List<IssueKeyTestVersion> allVersions, final Set<Issue> issues) {
        Set<String> issueKeys = issues.stream().map(Issue::getKey).collect(Collectors.toSet());
        return allVersions.stream().filter(testVersion -> issueKeys.contains(testVersion.getIssueKey())).collect(Collectors.toList());
    }

    /**
     * Moves one test's run within the execution. The checks run in this order: keys present (400),
     * execution exists (404), test is of type TEST (404), caller can edit (401), run exists (404).
     * Only then does moveTestRun change a rank.
     */
    @POST
    @Path("{testExecKey}/test/{testKey}/move")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveTest(@PathParam("testExecKey") String testExecKey, @PathParam("testKey") String testKey, MoveBean params) {
        if (testExecKey == null || testKey == null) {
            return testExecKeyRequired();
        }

        LOG.debug("Moving test in Test Execution");

        final Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }

        final Issue test = issueManager.getIssueObject(testKey);
        if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
            String message = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        if (!permissionService.canEdit(testExec)) {
            String message = i18nHelper.getText(NO_PERMISSION_TO_EDIT_KEY);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        TestRun testRun = testRunRepository.findTestRun(testExec.getId(), test.getId());
        if (testRun == null) {
            String errorMessage = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey);
            LOG.error(errorMessage);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }
        Response response = moveTestRun(params, testExec, testRun);
        LOG.debug("Test Execution test moved.");
        return response;
    }

    /**
     * Applies exactly one move, chosen by which field of the body is set, in this order: index,
     * then position, then after, then before. A body with none of them returns 200 and changes
     * nothing.
     */
    private Response moveTestRun(final MoveBean params, final Issue testExec, final TestRun testRun) {
        if (params.getIndex() != null) {
            setRank(testRun, params.getIndex());
        } else if (params.getPosition() != null) {
            moveToPosition(params, testExec, testRun);
        } else if (params.getAfter() != null) {
            // The after reference is a path whose last segment is the issue key: "a/b/KEY-1" gives
            // "KEY-1".
            String afterKey = lastPathSegment(params.getAfter().getPath());
            Issue afterIssue = issueManager.getIssueObject(afterKey);
            // When no issue is found for the key, ravenIssueService.createIssue builds one of type
            // TEST from the key, and that object is used for the run lookup.
            if (afterIssue == null){
                afterIssue = ravenIssueService.createIssue(RavenIssueType.TEST, afterKey);
            }
            // The referenced test must have a run in this same execution, or the move is rejected
            // with 404.
            TestRun afterTestRun = testRunManager.findTestRun(testExec, afterIssue);

            if (afterTestRun == null) {
                final String text = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExec.getKey(), afterKey);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
            } else {
                // To land directly after the target, a run moving up takes the rank just below the
                // target, and a run moving down takes the target's rank. A run at 7 placed after
                // one at 3 gets 4; a run at 2 placed after one at 5 gets 5.
                final int testRunPosition = testRun.getRank();
                int afterTestRunRank = afterTestRun.getRank();
                if (afterTestRunRank < testRunPosition) {
                    afterTestRunRank += 1;
                }
                testRunManager.setTestRunRank(testRun, afterTestRunRank);
            }
        } else if (params.getBefore() != null) {

            // Handled like after: the key comes from the last path segment, and a missing issue is
            // built through ravenIssueService.createIssue.
            String beforeKey = lastPathSegment(params.getBefore().getPath());
            Issue beforeIssue = issueManager.getIssueObject(beforeKey);
            if (beforeIssue == null){
                beforeIssue = ravenIssueService.createIssue(RavenIssueType.TEST, beforeKey);
            }

            TestRun beforeTestRun = testRunManager.findTestRun(testExec, beforeIssue);

            if (beforeTestRun == null) {
                final String text = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExec.getKey(), beforeKey);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, text);
            } else {
                // Mirrors the after case. A run at 2 placed before one at 5 gets 4, because the
                // target is below it. A run at 7 placed before one at 3 gets 3.
                final int testRunPosition = testRun.getRank();
                int beforeTestRunRank = beforeTestRun.getRank();
                if (beforeTestRunRank > testRunPosition) {
                    beforeTestRunRank -= 1;
                }
                testRunManager.setTestRunRank(testRun, beforeTestRunRank);
            }
        }

        return Response.ok().build();
    }

    /**
     * The index from the body is used as the new rank directly, without any adjustment.
     */
    private void setRank(final TestRun testRun, final Integer nextTestRunPosition) {
        testRunManager.setTestRunRank(testRun, nextTestRunPosition);
    }

    /**
     * Relative moves. Earlier and Later shift the rank by one each way, First sets rank 1, and
     * Last takes the rank of the final element in the list returned by getAllTestRunsForExecution.
     * Any other value does nothing.
     */
    private void moveToPosition(final MoveBean params, final Issue testExec, final TestRun testRun) {
        final int testRunPosition = testRun.getRank();

        switch (params.getPosition()) {
            case Earlier:
                testRunManager.setTestRunRank(testRun, testRunPosition - 1);
                break;
            case Later:
                testRunManager.setTestRunRank(testRun, testRunPosition + 1);
                break;
            case First:
                testRunManager.setTestRunRank(testRun, 1);
                break;
            case Last:
                List<TestRun> testRuns = testRunManager.getAllTestRunsForExecution(testExec);
                TestRun lastRun = testRuns.get(testRuns.size() - 1);
                testRunManager.setTestRunRank(testRun, lastRun.getRank());
                break;
            default:
        }
    }

    /**
     * Returns the text after the last slash. A path without a slash comes back whole, because
     * lastIndexOf gives -1 and substring starts at 0. A path ending in a slash gives an empty key.
     */
    private String lastPathSegment(final String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Deletes the runs of several tests in one request. The keys come as repeated testKeys query
     * parameters. The caller needs both edit permission and issue permission on the execution.
     * Keys that match no issue are dropped without an error, and the runs found for the rest are
     * deleted in bulk. Service errors return 400 with the service's messages.
     */
    @DELETE
    @Path("{testExecKey}/test/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTests(@PathParam("testExecKey") String testExecKey, @QueryParam("testKeys") List<String> testKeys) {
        if (testExecKey == null || testKeys == null || testKeys.size() == 0) {
            return testExecKeyRequired();
        }
        LOG.debug("Deleting Test Execution test");
        Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }
        if (!permissionService.canEdit(testExec)) {
            String message = i18nHelper.getText(NO_PERMISSION_TO_EDIT_KEY);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }
        if (!permissionService.hasIssuePermission(testExec)) {
            String message = i18nHelper.getText("common.error.issue.permission", testExecKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }
        final long start = System.nanoTime();
        LOG.debug("     ~^~^~^~^ #### Validating Test issue keys to delete.");
        // Unknown keys are dropped here, so a request where only some keys are valid still deletes
        // the runs of the valid ones.
        List<Issue> testIssues = testKeys.stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        List<Long> testIssueIds = testIssues.stream().map(Issue::getId).collect(Collectors.toList());
        // Looks up the runs of this execution for the remaining test ids in one query. Tests
        // without a run in this execution simply do not appear.
        List<TestRun> testRuns = testRunRepository.findTestRuns(testExec.getId(),
                Lists.newArrayList(testIssueIds).toArray(new Long[0]));
        // Ids of tests that really have a run here, used to narrow the issue list to tests present
        // in this execution.
        HashSet<Long> existingTestIds = Sets.newHashSet( testRuns.stream()
                .map(TestRun::getTestIssueId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        );
        List<Issue> validatedTestIssues = testIssues.stream()
                .filter(i -> existingTestIds.contains(i.getId()))
                .collect(Collectors.toList());
        final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        LOG.debug("     ~^~^~^~^ #### Test issue keys validated. Elapsed Time: {}", elapsedTime);

        final long start2 = System.nanoTime();
        // Only the runs that were found are passed to the service, so keys of tests not in the
        // execution cannot cause a deletion.
        ServiceResultBean testRunsDeleteValidationResult = testRunService.bulkDeleteTestRuns(testRuns);
        if (testRunsDeleteValidationResult.hasErrors()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, testRunsDeleteValidationResult.getErrorMessages());
        }
        final long elapsedTime2 = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start2);
        LOG.debug("     ~^~^~^~^ #### Test Runs deleted. Elapsed Time: {}", elapsedTime2);

        ExecStatusBarBean statusBarBean = testExecBeanFactory.createStatusBar(testExec);
        LOG.debug("Test Execution test deleted.");
        // The result carries the refreshed status bar and an empty list, with no-cache headers so
        // the client re-reads the counts.
        return Response.ok(new TestExecDeleteResultBean(statusBarBean, Collections.emptyList()))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Removes one test's run from the execution. It uses the same checks as the bulk delete, plus
     * a check that the test is of type TEST and that its run exists. The service deletes by test
     * and execution issue, and the removal is then written to the change history.
     */
    @DELETE
    @Path("{testExecKey}/test/{testKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTest(@PathParam("testExecKey") String testExecKey, @PathParam("testKey") String testKey) {
        if (testExecKey == null || testKey == null) {
            return testExecKeyRequired();
        }
        LOG.debug("Deleting Test Execution test");
        Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }
        final Issue test = issueManager.getIssueObject(testKey);
        if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
            String message = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }
        if (!permissionService.canEdit(testExec)) {
            String message = i18nHelper.getText(NO_PERMISSION_TO_EDIT_KEY);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }
        if (!permissionService.hasIssuePermission(testExec)) {
            String message = i18nHelper.getText("common.error.issue.permission", testExecKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        // The run is looked up only so that a test not in this execution gets 404. The deletion
        // below is done by issues, not by this run object.
        TestRun testRun = testRunRepository.findTestRun(testExec.getId(), test.getId());
        if (testRun == null) {
            String errorMessage = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey);
            LOG.error(errorMessage);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }
        ServiceResultBean testRunDeleteValidationResult = testRunService.deleteTestRunForIssues(test, testExec);
        if (testRunDeleteValidationResult.hasErrors()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, testRunDeleteValidationResult.getErrorMessages());
        }

        final Set<Issue> testIssuesToDelete = Collections.singleton(test);
        // The change history gets the current user, or null when nobody is logged in.
        changeHistoryService.logTestsRemoved(testIssuesToDelete, testExec, UserUtil.getLoggedInUserOpt().orElse(null));

        ExecStatusBarBean statusBarBean = testExecBeanFactory.createStatusBar(testExec);
        LOG.debug("Test Execution test deleted.");
        return Response.ok(new TestExecDeleteResultBean(statusBarBean, Collections.emptyList()))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Sets the status of one test's run. The body is the raw status id as text. Before anything
     * changes, the request is checked for execute permission on the execution and for the assignee
     * restriction on the run. The reply holds the updated row bean and the status bar.
     */
    @POST
    @Path("{testExecKey}/execute/{testKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeTest(@PathParam("testExecKey") String testExecKey, @PathParam("testKey") String testKey, String statusIdString) {
        if (testExecKey == null || testKey == null) {
            return testExecKeyRequired();
        }

        LOG.debug("Executing Test Run...");
        Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }

        final Issue test = issueManager.getIssueObject(testKey);
        if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
            String message = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        if (!permissionService.canExecute(testExec)) {
            ApplicationUser user = UserUtil.getLoggedInUser();
            // The message names the calling user, found through UserUtil.getLoggedInUser.
            String message = i18nHelper.getText("execute-test-action.user.permission.execute.error", user.getDisplayName());
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        TestRun testRun = testRunRepository.findTestRun(testExec.getId(), test.getId());
        if (testRun == null) {
            String errorMessage = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey);
            LOG.error(errorMessage);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }

        /* Prevent save test result from user that is not the assignee  */
        if (!this.testRunManager.isAllowedToExecute(testRun)) {
            String message = i18nHelper.getText("raven-admin-config.general.restricted-to-assignee.title");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        // NumberFormatException extends IllegalArgumentException, so text such as "abc" is caught
        // here and leaves status null. That null then gets the 400 invalid-status reply below, the
        // same as a null body or a status id the manager does not return.
        TestRunStatus status = null;
        if (statusIdString != null) {
            try {
                int statusId = Integer.parseInt(statusIdString);
                status = testStatusManager.getStatusById(statusId);
            } catch (IllegalArgumentException e) {
                // will return error below
            }
        }
        if (status == null) {
            String message = i18nHelper.getText("view-issue-testexec-tests-section.execute-testrun.invalid-status");
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        // The status change goes through the manager's locked variant. A failed result returns 400
        // with its message and nothing is rebuilt.
        OperationResult result = this.testRunManager.changeTestRunStatusLocked(testRun, status);
        if (result.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getMessage());
        }

        TestExecTestBean testExecTest = testExecBeanFactory.createTestExecTestBean(testExec, test);
        ExecStatusBarBean statusBar = testExecBeanFactory.createStatusBar(testExec);
        LOG.debug("Test Run executed successfully.");
        // Wrapped in the model OperationResult with the success flag, so the client gets the new
        // row, the status bar and the outcome together.
        return RavenCustomFieldUtil.mapValueResponse(new com.soldara.raven.model.OperationResult<>(new TestRunExecuteResultBean(statusBar, testExecTest), result.isSuccessful()));
    }

    /**
     * Sets one status on several tests' runs. Every key is checked before any status changes. A
     * missing test, a missing run, missing execute permission or the assignee restriction aborts
     * the whole request with no run changed. Tests whose status is not allowed are left out and
     * reported in an error message while the others are executed.
     */
    @POST
    @Path("{testExecKey}/execute")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeTests(@PathParam("testExecKey") String testExecKey, TestExecUpdateBean update) {
        // Start time for the total-time debug log at the end. It is taken before validation, so
        // rejected requests are timed too.
        final long start = System.nanoTime();
        if (testExecKey == null || update == null || update.getKeys().length == 0) {
            return testExecKeyRequired();
        }

        LOG.debug("Bulk Executing Test Run...");
        Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }

        // Same parsing as the single execute: text that is not a number, or an unknown id, gives
        // 400.
        TestRunStatus status = null;
        if (update.getStatus() != null) {
            try {
                int statusId = Integer.parseInt(update.getStatus());
                status = testStatusManager.getStatusById(statusId);
            } catch (IllegalArgumentException e) {
                // will return error below
            }
        }

        if (status == null) {
            String message = i18nHelper.getText("view-issue-testexec-tests-section.execute-testrun.invalid-status");
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        List<TestRun> runs = new ArrayList<>();
        List<String> nonExecutableTests = Lists.newArrayList();

        // Keys are handled in the order given, and the first failing key decides the error that is
        // returned.
        for (String testKey : update.getKeys()) {
            final Issue test = issueManager.getIssueObject(testKey);
            if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
                String message = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
                LOG.error(message);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
            }

            if (!permissionService.canExecute(testExec)) {
                ApplicationUser user = UserUtil.getLoggedInUser();
                String message = i18nHelper.getText("execute-test-action.user.permission.execute.error", user.getDisplayName());
                LOG.error(message);
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
            }

            TestRun testRun = testRunRepository.findTestRun(testExec.getId(), test.getId());
            if (testRun == null) {
                String errorMessage = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey);
                LOG.error(errorMessage);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
            }
            if (!this.testRunManager.isAllowedToExecute(testRun)) {
                String message = i18nHelper.getText("raven-admin-config.general.restricted-to-assignee.title");
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
            }

            // A disallowed test status does not fail the request. The key is collected for the
            // error message and its run is not changed.
            if (!permissionService.isTestStatusAllowed(test)) {
                nonExecutableTests.add(testKey);
            } else {
                runs.add(testRun);
            }
        }

        final long start2 = System.nanoTime();
        // This collection carries the non-executable message and is also passed to
        // changeStatusForRuns, so both kinds of message reach the reply.
        ErrorCollection errorCollection = ErrorCollections.empty();
        if (!nonExecutableTests.isEmpty()){
            errorCollection.addErrorMessage(i18nHelper.getText("view-issue-testexec-tests-section.nonexecutable-tests", nonExecutableTests.toString()));
        }
        boolean operationSuccess = this.testRunManager.changeStatusForRuns(runs, status, errorCollection);
        long elapsedTime2 = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start2);
        LOG.debug("     ~^~^~^~^ #### Bulk Execute Test Runs. Update Test Run Status - Elapsed Time: {}", elapsedTime2);

        final long start3 = System.nanoTime();
        // Beans are built only for the runs whose status was changed, so the client updates just
        // those rows.
        List<TestExecTestBean> testExecTests = testExecBeanFactory.createTestExecTestBeans(runs, testExec.getProjectObject());
        long elapsedTime3= TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start3);
        LOG.debug("     ~^~^~^~^ #### Bulk Execute Test Runs. Create Test Exec Test Bean - Elapsed Time: {}", elapsedTime3);


        ExecStatusBarBean statusBar = testExecBeanFactory.createStatusBar(testExec);
        LOG.debug("Test Run executed successfully. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        // The reply holds the status bar, the updated rows, every collected error message and the
        // manager's success flag.
        return RavenCustomFieldUtil.mapValueResponse(new com.soldara.raven.model.OperationResult<>(new TestRunBulkExecuteResultBean(statusBar, testExecTests,
                Collections.emptyList()
        ), errorCollection.getErrorMessages(), operationSuccess));
    }


    @GET
    @Path("{testExecKey}/executionStatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExecutionStatus(@PathParam("testExecKey") String testExecKey) {
        if (testExecKey == null) {
            return testExecKeyRequired();
        }
        MutableIssue testExecution = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExecution)) {
            return testExecNotFound(testExecKey);
        }
        ExecStatusBarBean statusBar = testExecBeanFactory.createStatusBar(testExecution);
        return Response.ok(statusBar).build();
    }

    /**
     * Batch variant of bulk execute. The status is parsed and execute permission is checked once,
     * before the loop. Tests whose status is disallowed, or whose run the caller may not execute,
     * are collected as non-executable instead of aborting. A missing test or run still aborts with
     * 404 before anything changes. The reply body is just the list of skipped keys and the success
     * flag.
     */
    @POST
    @Path("{testExecKey}/executeTestBatch")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeTestBatch(@PathParam("testExecKey") String testExecKey, TestExecUpdateBean update) {
        final long start = System.nanoTime();
        if (testExecKey == null || update == null || update.getKeys().length == 0) {
            return testExecKeyRequired();
        }

        LOG.debug("Bulk Executing Test Run...");
        Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }

        final Optional<TestRunStatus> testRunStatus = parseTestRunStatus(update);
        if (!testRunStatus.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("view-issue-testexec-tests-section.execute-testrun.invalid-status"));
        }

        if (!permissionService.canExecute(testExec)) {
            ApplicationUser user = UserUtil.getLoggedInUser();
            String message = i18nHelper.getText("execute-test-action.user.permission.execute.error", user.getDisplayName());
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        final List<TestRun> runs = new ArrayList<>();
        final List<String> nonExecutableTests = Lists.newArrayList();

        for (String testKey : update.getKeys()) {
            final Issue test = issueManager.getIssueObject(testKey);
            if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey));
            }

            TestRun testRun = testRunRepository.findTestRun(testExec.getId(), test.getId());
            if (testRun == null) {
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey));
            }

            // Both checks must pass for a run to be executed. For example, with keys A and B where
            // B's run is restricted to another assignee, only A is changed and B is returned in
            // the list.
            if (permissionService.isTestStatusAllowed(test) && testRunManager.isAllowedToExecute(testRun)) {
                runs.add(testRun);
            } else {
                nonExecutableTests.add(testKey);
            }
        }

        final long start2 = System.nanoTime();
        // Error messages from the status change go into a fresh collection that is never read, so
        // only the Boolean result reaches the reply.
        final boolean operationSuccess = testRunManager.changeStatusForRuns(runs, testRunStatus.get(), ErrorCollections.empty());
        long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start2);
        LOG.debug("     ~^~^~^~^ #### Bulk Execute Test Runs. Update Test Run Status - Elapsed Time: {}", elapsedTime);
        LOG.debug("Test Run executed successfully. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        return Response.ok(new com.soldara.raven.model.OperationResult(nonExecutableTests, operationSuccess))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * A null status gives empty. Status text that is not an integer throws NumberFormatException,
     * which is a subclass of IllegalArgumentException; it is logged and gives empty, and the
     * caller turns that into 400.
     */
    private Optional<TestRunStatus> parseTestRunStatus(TestExecUpdateBean update) {
        if (update.getStatus() == null) {
            return Optional.empty();
        }

        try {
            return Optional.of(testStatusManager.getStatusById(Integer.parseInt(update.getStatus())));
        } catch (IllegalArgumentException e) {
            LOG.error("Error trying to find TestRun status", e);
            return Optional.empty();
        }
    }

    /**
     * Sets the assignee of several tests' runs. The caller needs permission to assign the
     * execution issue or to assign its test runs. Each key is checked and assigned in turn, so a
     * failing key stops the request but leaves the keys before it already reassigned. The reply
     * lists the rebuilt row beans of the keys that were assigned.
     */
    @POST
    @Path("{testExecKey}/assign")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response assignTests(@PathParam("testExecKey") String testExecKey, @QueryParam("sendNotification") boolean sendNotification,
            @QueryParam("isCustomField") boolean isCustomField, TestExecUpdateBean update) {
        if (testExecKey == null || update == null || update.getKeys().length == 0) {
            return testExecKeyRequired();
        }

        LOG.debug("Assigning Test Runs...");
        Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }
        if (!(permissionService.canAssignIssue(testExec) || permissionService.canAssignTestRuns(testExec))) {
            ApplicationUser user = UserUtil.getLoggedInUser();
            String message = i18nHelper.getText("execute-test-action.user.permission.assign.error", user.getDisplayName());
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        List<TestExecTestBean> testExecTests = new ArrayList<>();
        for (String testKey : update.getKeys()) {
            final Issue test = issueManager.getIssueObject(testKey);
            if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
                String message = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
                LOG.error(message);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
            }

            TestRun testRun = testRunRepository.findTestRun(testExec.getId(), test.getId());
            if (testRun == null) {
                String errorMessage = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey);
                LOG.error(errorMessage);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
            }
            try {
                // The assignee is resolved per test, because in custom-field mode it is read from
                // each test's own user field and may differ between tests.
                final String assignee = resolveAssignee(isCustomField, update.getAssignee(), test);
                // An assignee who cannot execute this execution or lacks project permission is
                // rejected with 401, with a message naming that user.
                if (!isAssignable(assignee, testExec)) {
                    ApplicationUser assigneeApplicationUser = userManager.getUserByKey(assignee);
                    String message = i18nHelper.getText("execute-test-action.user.permission.execute.error", assigneeApplicationUser.getDisplayName());
                    return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
                }

                // sendNotification is passed on unchanged, so the manager decides whether the new
                // assignee is notified.
                testRunManager.setAssignee(testRun, assignee, sendNotification);
            } catch (UserNotFoundException e) {
                LOG.error("Assignee not found", e);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, e.getMessage());
            }
            testExecTests.add(testExecBeanFactory.createTestExecTestBean(testExec, test));
        }
        LOG.debug("Test Runs assigned successfully.");
        return RavenCustomFieldUtil.mapValueResponse(testExecTests);
    }

    /**
     * Null and that exact sentinel string count as clearing the assignee, which is always allowed.
     * Any other key must belong to a user who can execute this execution and has permission on its
     * project.
     */
    private boolean isAssignable(final String assignee, final Issue testExec) {
        if (assignee == null || assignee.equals("\u241eunassigned\u241e")) {
            return true;
        }
        final ApplicationUser assigneeUser = userManager.getUserByKey(assignee);
        return permissionService.canUserExecute(testExec, assigneeUser) &&
                permissionService.hasProjectPermission(testExec.getProjectObject(), assigneeUser);
    }

    /**
     * In custom-field mode the value comes from the test's user field named by assignee. Otherwise
     * the assignee text itself is resolved, the same way for every test.
     */
    private String resolveAssignee(boolean isCustomField, String assignee, Issue test) throws UserNotFoundException {
        return isCustomField ? testRunAssigneeService.getUserFieldValue(assignee, test) : testRunAssigneeService.resolveAssignee(assignee);
    }

    /**
     * Lists the test sets that contain any test with a run in this execution, found through the
     * inward test-set links of each test. The HashSet removes sets reached through several tests,
     * so the order of the reply is not defined. Runs whose test issue no longer exists are
     * skipped.
     */
    @GET
    @Path("{testExecKey}/testset")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestSets(@PathParam("testExecKey") String testExecKey) {
        if (testExecKey == null) {
            return testExecKeyRequired();
        }

        LOG.debug("Retrieving Test Execution test sets");
        Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }

        Set<Issue> testSets = new HashSet<>();
        List<TestRun> testRuns = testRunManager.getAllTestRunsForExecution(testExec);
        for (TestRun run : testRuns) {
            Issue test = issueManager.getIssueObject(run.getTestIssueId());
            if (test != null) {
                //noinspection unchecked
                List<Issue> testSetList = issueLinkManager.getInwardIssueLinks(test, RavenIssueLinkType.TESTSET_TEST);
                testSets.addAll(testSetList);
            }
        }

        List<TestSetBean> testSetBeans = testSets.stream().map(testSet -> new TestSetBean(testSet, -1)).collect(Collectors.toList());
        LOG.debug("Test Execution test sets retrieved.");
        return Response.ok(testSetBeans).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * The license check comes first and its error response is returned as is. Otherwise the saved
     * filter bean for the key is returned, or 204 No Content when none exists.
     */
    @GET
    @Path("{testExecKey}/savedTableFilters")
    public Response getSavedTableFilters(@PathParam("testExecKey") String testExecKey) {
        final Response checkResponse = licenseErrorOrNull();
        if (checkResponse != null) {
            return checkResponse;
        }

        return testExecBeanFactory.findSavedFilters(testExecKey)
                .map(testExecFilterBean -> Response.ok(testExecFilterBean).cacheControl(ResponseHelper.noCacheControl).build())
                .orElseGet(() -> Response.noContent().build());
    }

    /**
     * The path key is not read. The filter options come only from the factory, after the same
     * license check.
     */
    @GET
    @Path("{testExecKey}/filters")
    public Response getFilters() {
        final Response checkResponse = licenseErrorOrNull();
        if (checkResponse != null) {
            return checkResponse;
        }

        TestExecFiltersBean result = testExecBeanFactory.createFiltersBean();
        return Response.ok(result).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * For each unarchived test plan in the execution's test plan field, builds one message listing
     * the tests that have unarchived runs here but are not linked from that plan. Plans that cover
     * every such test produce no message. An execution with no plans, or with full coverage,
     * returns an empty list.
     */
    @GET
    @Path("{testExecKey}/validateTestPlans")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateTestPlans(@PathParam("testExecKey") String testExecKey) {
        if (testExecKey == null) {
            return testExecKeyRequired();
        }
        LOG.debug("Retrieving Test Execution test plans");

        final Issue testExec = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecKey);
        }

        // Only unarchived runs count, so tests whose runs are archived never appear as missing.
        List<TestRun> testRunList = testRunRepository.findTestRunsByFilter(testExec.getId(), ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        List<Long> testRunTestIds = testRunList.stream().map(TestRun::getTestIssueId).collect(Collectors.toList());

        final CustomField testPlanCustomField = CustomFieldUtil.getCustomField(
                CustomFieldKey.TEST_PLAN);

        // The test plan field holds issue ids. An empty field reads as null and is replaced with
        // an empty list below.
        @SuppressWarnings("unchecked") List<Long> presentTestPlanKeys = (List<Long>) testExec.getCustomFieldValue(testPlanCustomField);
        List<Issue> testPlanList = Optional.ofNullable(presentTestPlanKeys).orElse(Collections.<Long>emptyList()).stream()
                .map(issueManager::getIssueObject)
                .filter(archivableEntityFilter::isNotArchived)
                .collect(Collectors.toList());
        final List<String> messages = new ArrayList<>();
        testPlanList.forEach(testPlan -> {

            List<RavenIssueLink> ravenTestPlanLinks = issueLinkManager.getOutwardIssueLinkObjects(testPlan, RavenIssueLinkType.TESTPLAN_TEST);
            List<Long> testPlanTestIds = ravenTestPlanLinks.stream()
                    .map(RavenIssueLink::getTargetIssue)
                    .collect(Collectors.toList());
            // A fresh copy for each plan, so removeAll does not shrink the shared run list that
            // the next plan is compared against. With runs for tests {1, 2, 3} and a plan linking
            // {2}, the missing ids are {1, 3} and count is 2.
            List<Long> missingIssues = new ArrayList<>(testRunTestIds);
            missingIssues.removeAll(testPlanTestIds);
            if (!missingIssues.isEmpty()) {
                String message;
                // count is taken from the ids before archived issues are filtered out of the key
                // text, so it counts every missing id.
                int count = missingIssues.size();

                String missingIssuesTextual = issueManager.getIssueObjects(missingIssues).stream()
                        .filter(archivableEntityFilter::isNotArchived)
                        .map(Issue::getKey)
                        .collect(Collectors.joining(","));

                // Dynamic plans get a separate message. The request context path is passed into
                // both messages.
                if (dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())) {
                    message = i18nHelper.getText("view-issue-testexec-tests-section.validate-test-plans.testNotInDynamicTestPlan",
                            ExecutingHttpRequest.get().getContextPath(), missingIssuesTextual,  count, testPlan.getKey());
                } else {
                    message = i18nHelper.getText("view-issue-testexec-tests-section.validate-test-plans.testNotInTestPlan",
                            ExecutingHttpRequest.get().getContextPath(),
                            missingIssuesTextual,
                            count,
                            testPlan.getKey(), missingIssues);
                }
                messages.add(message);
            }
        });
        return Response.ok(messages).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Links the given test ids to one test plan. The plan comes from the testPlan query parameter
     * and must not be dynamic. The caller needs issue permission on the plan; the execution is
     * only checked to exist. Ids that resolve to no issue are dropped, and a link creation failure
     * gives 400 with its message.
     */
    @POST
    @Path("{testExecKey}/addAllTestsToTestPlan")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addAllTestsToTestPlan(@PathParam("testExecKey") String testExecKey,
                                          @QueryParam("testPlan") String testPlanKey,
                                          Long[] testIds) {
        if (testExecKey == null) {
            return testExecKeyRequired();
        }

        Issue testExecution = issueManager.getIssueObject(testExecKey);
        if (isNotTestExecution(testExecution)) {
            return testExecNotFound(testExecKey);
        }
        if (testPlanKey == null){
            String message = i18nHelper.getText("view-issue-testplan-tests-section.error.testPlan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        Issue testPlan = issueManager.getIssueObject(testPlanKey);
        if (!issueTypeService.isTestPlan(testPlan)) {
            String message = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", testPlanKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }
        // A dynamic plan is refused with 401 before any links are attempted.
        if (dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())) {
            String message = i18nHelper.getText("view-issue-testplan-tests-section.testplanisdynamic", testPlanKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }
        if (!permissionService.hasIssuePermission(testPlan)) {
            String message = i18nHelper.getText("common.error.issue.permission", testPlanKey);
            LOG.error(message);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        List<Issue> tests = issueManager.getIssueObjects(Arrays.asList(testIds)).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        try {
            testPlanLinkCreator.addTestsToPlan(testPlan, tests);
        } catch (LinkCreationException e) {
            LOG.error("An error occurred when trying to add tests to a test plan", e);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }

        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }


    /**
     * With a non-blank query, the search is delegated to queryIssues with showSubTasks and jql,
     * and the execution key is ignored. Otherwise the test sets of the execution's recent runs are
     * listed. Any exception from either path is logged and returns 500 with a generic report error
     * message.
     */
    @GET
    @Path("{testExecKey}/testset/query")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response queryTestSets(@PathParam("testExecKey") String testExecKey, @QueryParam("query") String query,
                                  @QueryParam("showSubTasks") boolean showSubTasks, @QueryParam("jql") String jql) {
        try {
            if (StringUtils.isNotBlank(query)) {
                return queryIssues(queryIssuesManager, query, showSubTasks, jql);
            }

            return listTestSets(testExecKey);
        } catch (Exception e) {
            String message = i18nHelper.getText("report.message-error");
            LOG.error(message, e);
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, message);
        }
    }

    /**
     * Returns the user-type custom fields of the test issue. The execution key is not used. A user
     * that cannot be found while building the list gives 400 with the exception message.
     */
    @GET
    @Path("{testExecKey}/test/{testKey}/cf")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCustomFields(@PathParam("testExecKey") String testExecutionKey,
                                    @PathParam("testKey") String testKey) {

        Issue issue = issueManager.getIssueObject(testKey);
        List<?> customFields;
        try {
            customFields = CustomFieldUtil.getCustomFieldsOfTypeUser(issue, customFieldManager, avatarService, i18nHelper);
        } catch (UserNotFoundException e) {
            LOG.error("Error getting user ", e);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }
        return Response.ok(customFields).build();
    }

    /**
     * The bulk variant passes the test key text straight to the utility with the lookup services.
     * The execution key is not used here either.
     */
    @GET
    @Path("{testExecKey}/test/{testKey}/cf/bulk")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBulkCustomFields(@PathParam("testExecKey") String testExecutionKey,
                                    @PathParam("testKey") String testKey) {

        List<?> customFields = CustomFieldUtil.getCustomFieldsOfTypeUserBulk(testKey,
                customFieldManager, issueTypeLookup,
                issueManager, i18nHelper);

        return Response.ok(customFields).build();
    }

    /**
     * Runs are taken newest first by run ID, and their test sets are collected in that order.
     * distinct removes repeats before the cap, so up to 100 different sets are kept, and the beans
     * are then sorted by test set id, highest first. With runs 9, 8 and 7 reaching sets S2, S1 and
     * S2, the sets kept are S2 and S1, output in descending id order.
     */
    private Response listTestSets(String testExecutionKey) {
        if (StringUtils.isBlank(testExecutionKey)) {
            return testExecKeyRequired();
        }

        MutableIssue testExec = issueManager.getIssueObject(testExecutionKey);
        if (isNotTestExecution(testExec)) {
            return testExecNotFound(testExecutionKey);
        }


        // Test sets of the most recent test runs, capped at 100
        List<TestSetBean> testSetBeans =
                testRunManager.getAllTestRunsForExecution(testExec).stream()
                .sorted(Comparator.comparingInt(TestRun::getID).reversed())
                .flatMap(testRun ->
                        Optional.ofNullable(issueManager.getIssueObject(testRun.getTestIssueId()))
                                .map(testIssue -> issueLinkManager.getInwardIssueLinks(testIssue, RavenIssueLinkType.TESTSET_TEST))
                                .orElse(Collections.emptyList()).stream())
                .distinct()
                .limit(100)
                .map(TestSetBean::new)
                .sorted(Comparator.comparingLong(TestSetBean::getId).reversed())
                .collect(Collectors.toList());

        LOG.debug("Test Execution - test sets retrieved.");
        return Response.ok(testSetBeans).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * A null issue counts as not an execution. Both the normal and the sub-task test execution
     * types are accepted.
     */
    private boolean isNotTestExecution(Issue testExecution) {
        return testExecution == null || (!issueTypeService.isIssueOfType(testExecution, RavenIssueType.TESTEXECUTION)
                && !issueTypeService.isIssueOfType(testExecution, RavenIssueType.SUBTASKTESTEXECUTION));
    }

    /**
     * Stores the filter text and JQL for this user and execution. A null queryString saves nothing
     * unless force is set. The issue is read through IssueService as the user, so when that result
     * has no issue, nothing is saved.
     */
    private void saveFilters(String testExecKey, ApplicationUser user, final String jql, final String queryString, final boolean force) {
        if (queryString == null && !force) {
            return;
        }

        final Optional<Long> optID = Optional.ofNullable(issueService.getIssue(user, testExecKey).getIssue())
                .map(Issue::getId);

        if (optID.isPresent()) {
            optID.ifPresent(id -> userPreferences.saveTestExecFilters(user, id, queryString, jql));
        }
    }

    /**
     * Writes null for both values for this user and execution id, which is how a rejected filter
     * is removed from the saved ones. The issue is looked up in the same way as in saveFilters.
     */
    private void clearFilters(String testExecKey, ApplicationUser user) {
        final Optional<Long> optID = Optional.ofNullable(issueService.getIssue(user, testExecKey).getIssue())
                .map(Issue::getId);

        if (optID.isPresent()) {
            optID.ifPresent(id -> userPreferences.saveTestExecFilters(user, id, null, null));
        }
    }
}
