/*
 * Serves JSON REST endpoints, keyed by a test issue, for that test's runs across test executions.
 * The GET endpoints resolve a run id, list archived runs, build a paged, sorted and filterable
 * data table of runs, and return filter metadata and saved table filters. The POST endpoints
 * change a run's status and attach the test to existing or newly created executions. The
 * single-issue endpoints resolve keys through the issue manager and check issue type, archive
 * state and permissions in a fixed order, returning an error response at the first failure. The
 * two association endpoints share associateTestExecution and recordAssociationHistory and collect
 * errors per execution instead of failing the whole request.
 */
package com.soldara.raven.rest.internal.test;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.RavenProjectBean;
import com.soldara.raven.beans.TestExecToTestResultBean;
import com.soldara.raven.beans.TestRunFilterBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.gh.GreenHopperIntegration;
import com.soldara.raven.history.RavenChangeHistoryService;
import com.soldara.raven.issue.view.test.beans.TestTestRunBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.test.TestTestRunColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ParameterUtil;
import com.soldara.raven.rest.internal.beans.ArchivedTestRunBean;
import com.soldara.raven.rest.internal.chart.ChartPriorityException;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.FilterUtils;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.soldara.raven.datatable.column.DataTableColumn.FINISH_DATE;
import static com.soldara.raven.datatable.column.DataTableColumn.START_DATE;
import static com.soldara.raven.datatable.column.DataTableColumn.STATUS;
import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;
import static com.soldara.raven.util.TestExecFilterProps.TESTRUNASSIGNEE;
import static com.soldara.raven.util.TestExecFilterProps.TESTRUNSTATUS;
import static com.soldara.raven.util.TestExecFilterProps.TESTRUN_BEGIN_DATE;
import static com.soldara.raven.util.TestExecFilterProps.TESTRUN_END_DATE;
import static com.soldara.raven.util.TestExecFilterProps.TESTRUN_EXECUTED_BY;
import static com.soldara.raven.util.TestExecFilterProps.TESTRUN_OVERALL_COMMENTS;

@Path ("/test/{testkey}")
@Consumes (javax.ws.rs.core.MediaType.APPLICATION_JSON)
@Produces (javax.ws.rs.core.MediaType.APPLICATION_JSON)
public class TestRunResource extends AbstractDataTableResource {
    // The filter property names handed to createOptions in getTestRun as the properties that the
    // table filter recognises. The set is wrapped unmodifiable because one static instance is
    // shared by every request.
    private static final Set<String> TEST_RUN_FILTER_PROPS = Collections.unmodifiableSet(newHashSet(
            TESTRUNASSIGNEE.getName(), TESTRUNSTATUS.getName(), TESTRUN_BEGIN_DATE.getName(),
            TESTRUN_END_DATE.getName(), TESTRUN_EXECUTED_BY.getName(), TESTRUN_OVERALL_COMMENTS.getName()));
    private final TestRunManager testRunManager;
    private final TestRunRepository testRunRepository;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final TestTestRunBeanFactory testTestRunBeanFactory;
    private final RavenIssueTypeService issueTypeService;
    private final ProjectManager projectManager;
    private final TestStatusManager testStatusManager;
    private final DataTablePreferences dataTablePreferences;
    private final PermissionService permissionService;
    private final IssueService issueService;
    private final UserManager userManager;
    private final TestTestRunColumnLayoutManager testTestRunColumnLayoutManager;
    private final ParameterUtil parameterUtil;
    private final RavenChangeHistoryService changeHistoryService;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final GreenHopperIntegration greenHopperIntegration;
    private final SearchService searchService;
    private final DataSetFactory dataSetFactory;
    private final RavenUserPreferences userPreferences;
    // Used only in createTestExecution, to log a priority name that could not be resolved.
    private static final Logger LOG = LoggerFactory.getLogger(TestRunResource.class);

    // licenseService and issueSearcher go only to the superclass. Every other dependency is held
    // in a field for the endpoints.
    public TestRunResource(
            final TestRunManager testRunManager,
            final TestRunRepository testRunRepository,
            ArchivableEntityFilter archivableEntityFilter,
            final IssueManager issueManager,
            final I18nHelper i18nHelper,
            final TestTestRunBeanFactory testTestRunBeanFactory,
            final RavenIssueTypeService issueTypeService,
            final LicenseService licenseService,
            final ProjectManager projectManager,
            final TestStatusManager testStatusManager,
            final DataTablePreferences dataTablePreferences,
            final PermissionService permissionService,
            final IssueService issueService,
            final UserManager userManager,
            final TestTestRunColumnLayoutManager testTestRunColumnLayoutManager,
            final ParameterUtil parameterUtil,
            final IssueSearcher issueSearcher,
            final RavenChangeHistoryService changeHistoryService,
            final GreenHopperIntegration greenHopperIntegration,
            final SearchService searchService,
            final DataSetFactory dataSetFactory,
            final RavenUserPreferences userPreferences) {
        super(licenseService, issueSearcher);
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.testTestRunBeanFactory = testTestRunBeanFactory;
        this.issueTypeService = issueTypeService;
        this.projectManager = projectManager;
        this.testStatusManager = testStatusManager;
        this.testRunManager = testRunManager;
        this.testRunRepository = testRunRepository;
        this.dataTablePreferences = dataTablePreferences;
        this.permissionService = permissionService;
        this.issueService = issueService;
        this.userManager = userManager;
        this.testTestRunColumnLayoutManager = testTestRunColumnLayoutManager;
        this.parameterUtil = parameterUtil;
        this.changeHistoryService = changeHistoryService;
        this.archivableEntityFilter = archivableEntityFilter;
        this.greenHopperIntegration = greenHopperIntegration;
        this.searchService = searchService;
        this.dataSetFactory = dataSetFactory;
        this.userPreferences = userPreferences;
    }

    // Returns the id of the run that pairs the test with the execution. The checks run in this
    // order: both keys present (400), the execution key names an execution issue (404), the test
    // key names a test (404), and a run exists for the pair (404). The execution is resolved
    // before the test, so when both keys are wrong the client sees the execution error. This
    // endpoint checks no permissions.
    @GET
    @Path("/testexec/{testexeckey}/testrunid")
    public Response getTestRunId(@PathParam("testkey") final String testKey,
                                 @PathParam("testexeckey") final String testExecKey) {
        // A missing key returns a localized 400 before any issue is looked up.
        if (testKey == null) {
            String msg = i18nHelper.getText("view-issue-test-precondition-section.error.test-key-required");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }
        if (testExecKey == null) {
            String msg = i18nHelper.getText("test-testrun.error.test-execution-key-required");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }
        MutableIssue testExec = issueManager.getIssueObject(testExecKey);
        if (!issueTypeService.isExecutionIssue(testExec)) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testExecKey);
            return errorResponse(Response.Status.NOT_FOUND, msg);
        }

        MutableIssue test = issueManager.getIssueObject(testKey);
        if (!issueTypeService.isTest(test)) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.test-with-key-notfound", testKey);
            return errorResponse(Response.Status.NOT_FOUND, msg);
        }
        // A null result means the test is not part of this execution, which is reported with both
        // keys in the message.
        TestRun testRun = testRunManager.findTestRun(testExec, test);
        if (testRun == null) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey);
            return errorResponse(Response.Status.NOT_FOUND, msg);
        }

        // The body is just the run id. For example, a run with id 42 produces the JSON body 42.
        return Response.ok(testRun.getID())
                .cacheControl(noCacheControl)
                .type(MediaType.APPLICATION_JSON).build();
    }

    // Lists only the archived runs of the test, each converted by toArchivedTestRunBean. A test
    // with no archived runs gets an empty JSON list, not a 404.
    @GET
    @Path("/testruns/archived")
    public Response getArchivedTestRuns(@PathParam("testkey") final String testKey){
        if (testKey == null) {
            String msg = i18nHelper.getText("view-issue-test-precondition-section.error.test-key-required");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }
        Issue test = issueManager.getIssueObject(testKey);
        // The null test is checked first, so getIssueType is never called on a missing issue. Any
        // issue whose type definition is not TEST is treated as not found.
        if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testKey);
            return errorResponse(Response.Status.NOT_FOUND, msg);
        }

        // ARCHIVED_ENTITIES_ONLY limits the adapters to archived runs, so active runs never appear
        // in this list.
        Collection<TestRunAdapter> archivedTestRunAdapterList = testRunManager.getAllTestRunAdaptersForTest( test, ArchiveFilterMode.ARCHIVED_ENTITIES_ONLY );
        List<ArchivedTestRunBean> archivedTestRunBeanList = archivedTestRunAdapterList
                .stream()
                .map(this::toArchivedTestRunBean)
                .collect(Collectors.toList());

        return Response.ok(archivedTestRunBeanList)
                .cacheControl(noCacheControl)
                .type(MediaType.APPLICATION_JSON).build();
    }

    // Converts one archived run adapter into its response bean, in the test-issue context. Before
    // the bean is built, the status id stored on the run is resolved through the status manager,
    // so the bean never receives a null status.
    private ArchivedTestRunBean toArchivedTestRunBean(final TestRunAdapter testRunAdapter )
    {
        // Unknown status ids fall back to TODO
        Integer statusId = testRunAdapter.getTestRun().getStatus();
        TestRunStatus testRunStatus = Optional.ofNullable(testStatusManager.getStatusById(statusId))
                .orElse(NativeTestRunStatus.TODO);

        return ArchivedTestRunBean.forTestIssueContext(testRunAdapter, testRunStatus);
    }

    // Builds the run table for the test. It validates the test, reads the active filter tab, and
    // builds the requested options from the request. It validates the tab's filter query, appends
    // the status column to the user's visible columns, applies the default sort and the page-size
    // preference, and builds the data wrapper. It then saves the user's filter preferences. A
    // failed filter does not fail the request: it clears the filter and carries the message into
    // the response.
    @GET
    @Path("/testrun")
    public Response getTestRun(@PathParam("testkey") final String testKey) {
        if (testKey == null) {
            String msg = i18nHelper.getText("view-issue-test-precondition-section.error.test-key-required");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        Issue test = issueManager.getIssueObject(testKey);
        if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testKey);
            return errorResponse(Response.Status.NOT_FOUND, msg);
        }

        // getActiveTab parses the filtersValue JSON and falls back to BASIC, so filterTab is never
        // null here.
        FilterTab filterTab = getActiveTab();
        ApplicationUser user = UserUtil.getLoggedInUser();

        // No column definitions are passed yet. Columns are added later by withColumns, once the
        // user's layout is known.
        DataTableOptions requestedOptions = createOptions(applyDefaultOptions(new DataTableOptions()),
            new ColumnDefinition[0], TEST_RUN_FILTER_PROPS, filterTab);
        String filterJql = getFilterQuery(filterTab);
        // basicJql and filtersValue are raw request parameters. They are saved back as user
        // preferences at the end, unless they are cleared below.
        String basicJql = getParameterValue("basicTabJql");
        String filtersValue = getParameterValue("filtersValue");
        String errorMessage = "";

        // A blank query, or the literal text null, skips validation and leaves the requested
        // options untouched.
        if (StringUtils.isNotBlank(filterJql) && !StringUtils.equals(filterJql, "null")) {
            OperationResult operationResult = FilterUtils.validateFilter(filterJql, requestedOptions, this.dataSetFactory.createDataSet(), searchService);
            // On a failed validation, the saved filter for this test is cleared and all three
            // filter strings are emptied, so saveUserPreferences stores nothing afterwards. The
            // message is passed to the client. The options fall back to defaults without the
            // request-derived values that createOptions added.
            if (operationResult.failed()) {
                resetSavedFilter(testKey, user);
                filterJql = "";
                filtersValue = "";
                basicJql = "";
                errorMessage = operationResult.getMessage();
                requestedOptions = applyDefaultOptions(new DataTableOptions());
            }
        }

        // Generate dynamic table columns (Status is not optional)
        List<ColumnLayoutItem> columnLayoutItems = testTestRunColumnLayoutManager.getColumnLayout( user ).getVisibleColumnLayoutItems();

        // Each visible layout column becomes a definition whose index is its position in the
        // layout. For example, three visible columns get indexes 0, 1 and 2.
        List<ColumnDefinition> columnDefinitions = IntStream.range(0, columnLayoutItems.size())
                .mapToObj(i -> new ColumnDefinition(columnLayoutItems.get(i).getId(), i))
                .collect(Collectors.toList());

        // The status column takes the next free index after the layout columns. With three visible
        // columns, it gets index 3 and is always the last definition.
        final ColumnDefinition statusColumnDefinition = new ColumnDefinition(STATUS.getColumn().getId(),
            columnDefinitions.size());
        columnDefinitions.add(statusColumnDefinition);

        // From here on, only the options returned by withColumns are used; requestedOptions is not
        // touched again.
        DataTableOptions options = withColumns(requestedOptions, columnDefinitions.toArray(new ColumnDefinition[0]));

        // When the client asks for no sort, finish date is put first and start date second, both
        // descending.
        if (options.getSortColumns().isEmpty()) {
            options.getSortColumns().put(FINISH_DATE.getColumn().getId(), "desc");
            options.getSortColumns().put(START_DATE.getColumn().getId(), "desc");
        }

        // With bSsaveEntries=true, the requested page length is stored as the user's page size.
        // Otherwise a stored size, if any, overrides the request. For example, a stored size of 50
        // and a request for 10 rows without the flag gives 50 rows.
        if (getParameter("bSsaveEntries") != null && "true".equals(getParameter("bSsaveEntries"))) {
            dataTablePreferences.setPageSize(options.getPositionLength());
        } else {
            Long savedPageSize = dataTablePreferences.getPageSize();
            if (savedPageSize != null) {
                options.setPositionLength(savedPageSize.intValue());
            }
        }

        // The bean gets the possibly cleared filter query and the error message. The message is an
        // empty string when validation passed or did not run.
        DataWrapperBean dataTableBean = testTestRunBeanFactory
            .createDataWrapper(test, getDataTableColumns(), options, filterJql, errorMessage);
        // Preferences are saved after the bean is built. Nothing is saved when filtersValue is
        // blank, which includes the case where a failed validation emptied it.
        saveUserPreferences(testKey, user, basicJql, filtersValue);

        return Response.ok(dataTableBean).cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    // Clears the user's saved filter for this test by saving null for both the filter value and
    // the basic query. The issue id comes from IssueService as the given user, and nothing is
    // cleared when that lookup yields no issue.
    private void resetSavedFilter(final String testKey, final ApplicationUser user) {
        Optional<Long> issueId = Optional.ofNullable(issueService.getIssue(user, testKey).getIssue())
                .map(Issue::getId);
        issueId.ifPresent(id -> userPreferences.saveFilter(user, id, null, null));
    }

    // Stores filtersValue and basicJql under the user and the test's issue id, but only when
    // filtersValue is not blank. A blank test key, or a key with no issue, makes the Optional
    // empty because a null map result empties it, so nothing is saved.
    private void saveUserPreferences(final String testKey, final ApplicationUser user, final String basicJql,
            final String filtersValue) {
        if (StringUtils.isNotBlank(filtersValue)) {
            Optional<Long> issueId = Optional.ofNullable(testKey).filter(StringUtils::isNotBlank)
                    .map(issueManager::getIssueObject).map(Issue::getId);
            issueId.ifPresent(id -> userPreferences.saveFilter(user, id, filtersValue, basicJql));
        }
    }

    // Returns the data for the run filter: every test run status and every project with its
    // version names. The license check comes first, and a non-null license response from
    // licenseErrorOrNull is returned unchanged.
    @GET
    @Path("testrun/filter/meta")
    public Response getFilterMeta() {
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        // With no projects this list stays empty; the size check below only skips the loop.
        final List<RavenProjectBean> projectBeans = Lists.newArrayList();

        // Guava's transform gives a lazy view, and newArrayList copies it, so each status is
        // converted into a bean once, right here.
        final ArrayList<TestRunStatusBean> statusBeans = newArrayList(transform(testStatusManager.getStatuses(), new Function<TestRunStatus, TestRunStatusBean>() {
            @Override
            public TestRunStatusBean apply(@Nullable TestRunStatus testRunStatus) {
                return new TestRunStatusBean(testRunStatus);
            }
        }));

        final List<Project> projects = projectManager.getProjectObjects();
        if (projects.size() > 0) {
            for (Project proj : projects) {
                Iterable<String> names = transform(proj.getVersions(), new Function<Version, String>() {
                    @Override
                    public String apply(Version version) {
                        return version.getName();
                    }
                });
                // One bean per project, built from the avatar file name, project id, avatar id,
                // name, key and the copied version names; the last argument is always null here.
                RavenProjectBean projBean = new RavenProjectBean(proj.getAvatar().getFileName(), proj.getId(), proj.getAvatar().getId(), proj.getName(), proj.getKey(), newArrayList(names), null);
                projectBeans.add(projBean);
            }
        }

        return Response.ok(new TestRunFilterBean(statusBeans, projectBeans))
                .cacheControl(noCacheControl)
                .build();
    }

    // Sets the status of the test's run in one execution to the status id in the query. The checks
    // run in this order: both keys present, execution type, view permission, test type, execute
    // permission, run exists, then the run-level isAllowedToExecute check. View permission is
    // checked before the test key is even looked up. On success, the body is the model-package
    // OperationResult around the refreshed run bean. It is written out in full because the util
    // OperationResult is imported under the same simple name.
    @POST
    @Path("/execute/{testExecKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeTestRun(@PathParam("testkey") final String testKey,
                                   @PathParam("testExecKey") final String testExecKey,
                                   @QueryParam("status") final String statusId) {
        if (testExecKey == null || testKey == null) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.error.testexec-required");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }
        Issue testExec = issueManager.getIssueObject(testExecKey);
        if (!issueTypeService.isExecutionIssue(testExec)) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testExecKey);
            return errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if (!permissionService.canView(testExec)) {
            String msg = i18nHelper.getText("common.error.issue.permission", testExecKey);
            return errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

        Issue test = issueManager.getIssueObject(testKey);
        if (!issueTypeService.isTest(test)) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
            return errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if (!permissionService.canExecute(testExec)) {
            // the user cannot execute the Test Execution.
            ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
            String msg = i18nHelper.getText("execute-test-action.user.permission.execute.error", loggedInUser.getDisplayName());
            return errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

        // The run is looked up by the two issue ids through the repository, unlike getTestRunId,
        // which asks findTestRun with the issues.
        TestRun testRun = testRunRepository.findByIssueIds(testExec.getId(), test.getId());
        if (testRun == null) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey);
            return errorResponse(Response.Status.NOT_FOUND, msg);
        }
        if (!testRunManager.isAllowedToExecute(testRun)) {
            String msg = i18nHelper.getText("raven-admin-config.general.restricted-to-assignee.title");
            return errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

        TestRunStatus newStatus = null;
        // The status must parse as an int and match a known status. A value such as abc throws
        // NumberFormatException, which is an IllegalArgumentException, so it is swallowed and
        // newStatus stays null. A missing parameter, or an id whose lookup yields null, also ends
        // in the invalid-status 400.
        if (statusId != null) {
            try {
                int statusInt = Integer.parseInt(statusId);
                newStatus = testStatusManager.getStatusById(statusInt);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (newStatus == null) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.execute-testrun.invalid-status");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }
        // A failed status change returns 400 with the manager's own message as the body.
        OperationResult result = testRunManager.changeTestRunStatusLocked(testRun, newStatus);
        if (result.failed()) {
            return errorResponse(Response.Status.BAD_REQUEST, result.getMessage());
        }
        return Response
                .ok(new com.soldara.raven.model.OperationResult(testTestRunBeanFactory.createTestRunBean(testRun)))
                .cacheControl(noCacheControl)
                .build();
    }

    // Attaches the test to each execution key in the JSON array body. The test itself must be a
    // test and not archived, or the request fails with 400. Each execution key is then checked in
    // turn, and a failure adds one error and moves to the next key, so earlier associations stay.
    // The response is always 200, carrying errors, associated keys, informational messages and
    // associated summaries. An empty array returns empty lists and records no history.
    @POST
    @Path("/addtestexec")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTestExecutions(@PathParam("testkey") final String testKey,
                                      String[] testExecKeys) {

        if (testKey == null || testExecKeys == null) {
            String msg = i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.invalid-arguments");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        MutableIssue test = issueManager.getIssueObject(testKey);

        if (!issueTypeService.isTest(test)) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }


        // An archived test is refused before any execution key is examined.
        if (archivableEntityFilter.isArchived(test)) {
            String msg = i18nHelper.getText("raven-archiving.create-test-run-failed-due-to-archived-test", testKey);
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        List<String> errors = new ArrayList<String>();
        List<String> message = new ArrayList<String>();
        List<String> associatedKeys = new ArrayList<String>();
        List<String> associatedNames = new ArrayList<String>();
        List<Issue> assignedTestExecutions = new ArrayList<Issue>();

        // The checks for each key run in order: archived, not an execution, no view permission, no
        // execute permission. Only the first failing check adds its message.
        for (String testExecKey : testExecKeys) {
            MutableIssue testExec = issueManager.getIssueObject(testExecKey);

            if (archivableEntityFilter.isArchived(testExec)) {
                String msg = i18nHelper.getText("raven-archiving.create-test-run-failed-due-to-archived-test-execution", testExecKey);
                errors.add(msg);
            } else if (!issueTypeService.isExecutionIssue(testExec)) {
                String msg = i18nHelper.getText("view-issue-testrun-section.testnotfound", testExecKey);
                errors.add(msg);
            } else if (!permissionService.canView(testExec)) {
                String msg = i18nHelper.getText("common.error.issue.permission", testExecKey);
                errors.add(msg);
            } else if (!permissionService.canExecute(testExec)) {
                // the user cannot execute the Test Execution.
                ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
                String msg = i18nHelper.getText("import-exec-results.error.test-key-not-allowed-for-user",
                        loggedInUser.getDisplayName(), testExecKey);
                errors.add(msg);
            } else {
                // The run's assignee is the logged-in user. When nobody is logged in, null is
                // passed.
                Optional<ApplicationUser> assignee = UserUtil.getLoggedInUserOpt();
                associateTestExecution(test, testExec, assignee.orElse(null), errors, associatedKeys, message, associatedNames)
                        .ifPresent(assignedTestExecutions::add);
            }
        }
        // History is recorded once, after the loop, for all newly associated executions together.
        recordAssociationHistory(test, assignedTestExecutions);

        return Response.ok()
                .entity(new TestExecToTestResultBean(errors, associatedKeys, message, associatedNames))
                .type(MediaType.APPLICATION_JSON).build();
    }

    // Creates a new execution from the query parameters and attaches the test to it. The checks
    // run in order: test key, project key and summary present, project exists, assignee valid,
    // test valid, test not archived. Then the create parameters are filled, validated and the
    // issue created, and the new issue is re-read and checked before association. A sprint value
    // is applied afterwards by updating the created issue with the same parameters. Errors from
    // the checks after creation go into the 200 response body, but sprint update errors return
    // 400.
    @POST
    @Path("/createtestexec")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestExecution(@PathParam("testkey") final String testKey,
                                        @QueryParam("projectKey") String projectKey,
                                        @QueryParam("summary") String summary,
                                        @QueryParam("assignee") String userkey,
                                        @QueryParam("priority") String priorityName,
                                        @QueryParam("fixVersion") String fixVersion,
                                        @QueryParam("environment") String environment,
                                        @QueryParam("revision") String revision,
                                        @QueryParam("sprint") String sprint
    ) {
        // The same input parameters are filled during validation, used for the create call, and
        // reused for the sprint update at the end.
        IssueInputParameters createParams = issueService.newIssueInputParameters();
        String msg = "";
        ApplicationUser assignee = null;

        if (testKey == null) {
            msg = i18nHelper.getText("view-issue-testrun-section.action.create-test-execution.rest.invalid-arguments");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(summary)) {
            msg = i18nHelper.getText("view-issue-testrun-section.action.create-test-execution.rest.invalid-arguments2");
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        Project proj = projectManager.getProjectObjByKey(projectKey);
        if (proj == null) {
            msg = i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.invalid-project", projectKey);
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        // The value -1 means unassigned: no assignee id is set and the association gets a null
        // assignee, the same as a blank or absent value. Any other value is looked up as a user
        // name, and an unknown name returns 400.
        boolean unassign = StringUtils.equals("-1",userkey);
        if (userkey != null && !userkey.isEmpty() && !unassign) {
            assignee = userManager.getUserByName(userkey);
            if (assignee == null) {
                msg = i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.invalid-user", userkey);
                return errorResponse(Response.Status.BAD_REQUEST, msg);
            }
            createParams.setAssigneeId(assignee.getUsername());
        }

        // The test is checked after the project and assignee, so a bad project key is reported
        // before a bad test key.
        Issue test = issueManager.getIssueObject(testKey);
        if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
            msg = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        // An archived test is refused before any issue is created.
        if (archivableEntityFilter.isArchived(test)) {
            msg = i18nHelper.getText("raven-archiving.create-test-run-failed-due-to-archived-test", testKey);
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        List<String> errors = new ArrayList<String>();
        List<String> message = new ArrayList<String>();
        List<String> associatedKeys = new ArrayList<String>();
        List<String> associatedNames = new ArrayList<String>();
        List<Issue> assignedTestExecutions = new ArrayList<>();

        createParams.setSummary(summary);
        createParams.setProjectId(proj.getId());
        // The new issue takes the stored issue type id for the execution type.
        createParams.setIssueTypeId(issueTypeService.getStoredIssueTypeId(RavenIssueType.TESTEXECUTION));

        // The reporter is the logged-in user's name.
        createParams.setReporterId(UserUtil.getLoggedInUser().getName());

        // The literal text null counts as absent. A value such as a,b becomes the two values a and
        // b in the environments field.
        if (environment != null && !environment.equals("null")) {
            createParams.addCustomFieldValue(
                CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getId(),
                environment.split(","));
        }

        // The value is a comma-separated list of version ids. For example, 10000,10001 becomes the
        // Long array {10000, 10001}.
        if (fixVersion != null && !fixVersion.equals("null")) {
            List<String> fixVersions = Arrays.asList(fixVersion.split(","));
            Long[] fixVersionIds = new Long[fixVersions.size()];
            for (int i=0; i < fixVersions.size(); i++) {
                fixVersionIds[i] = Long.parseLong(fixVersions.get(i));
            }
            createParams.setFixVersionIds(fixVersionIds);
        }

        try {
            // An empty result from findPriority leaves the priority unset. A
            // ChartPriorityException is logged with the given name and returned as its own
            // response before any issue is created.
            parameterUtil.findPriority(priorityName).ifPresent(p -> createParams.setPriorityId(p.getId()));
        } catch (ChartPriorityException e) {
            LOG.error("Invalid Priority '{}'", priorityName);
            return e.toResponse();
        }

        // The revision is stored as a single value, even if it contains commas.
        if (revision != null && !revision.equals("null")) {
            createParams.addCustomFieldValue(
                CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId(),
                new String[]{revision});
        }

        // Validation and creation both run as the logged-in user. Errors from either step return
        // 400 with the error collection's text inside the message.
        IssueService.CreateValidationResult result = issueService.validateCreate(UserUtil.getLoggedInUser(),
                createParams);

        if (result.getErrorCollection().hasAnyErrors()) {
            msg = i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.error-creating-testexec", result.getErrorCollection().toString());
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        IssueService.IssueResult createResult = issueService.create(UserUtil.getLoggedInUser(), result);
        if (createResult.getErrorCollection().hasAnyErrors()) {
            msg = i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.error-creating-testexec", createResult.getErrorCollection().toString());
            return errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        // The created issue is re-read by key to check its type and permissions. A failure here is
        // added to errors, and the endpoint still answers 200 unless the sprint update fails.
        String newTestExecKey = createResult.getIssue().getKey();
        Issue testExec = issueManager.getIssueObject(newTestExecKey);
        if (testExec == null || issueTypeService.getIssueTypeDef(testExec.getIssueType()) != RavenIssueType.TESTEXECUTION) {
            // record an error
            msg = i18nHelper.getText("view-issue-testrun-section.testnotfound", newTestExecKey);
            errors.add(msg);
        } else {
            if (!permissionService.canView(testExec)) {
                msg = i18nHelper.getText("common.error.issue.permission", newTestExecKey);
                errors.add(msg);
            } else {
                if (!permissionService.canExecute(testExec)) {
                    // the user cannot execute the Test Execution.
                    ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
                    msg = i18nHelper.getText("import-exec-results.error.test-key-not-allowed-for-user",
                            loggedInUser.getDisplayName(), newTestExecKey);
                    errors.add(msg);
                } else {
                    this.associateTestExecution(test, testExec, assignee, errors, associatedKeys, message, associatedNames)
                            .ifPresent(assignedTestExecutions::add);
                }
            }
        }
        // Records history for this single association, or nothing if it was not made.
        recordAssociationHistory(test, assignedTestExecutions);

        // The sprint is set only when a sprint value was given and the re-read issue exists. The
        // reused parameters get the sprint value when the sprint field exists. With
        // skipScreenCheck, Jira accepts fields that are not on the edit screen during
        // validateUpdate.
        if (StringUtils.isNotEmpty(sprint) && testExec != null) {
            CustomField customField = greenHopperIntegration.getSprintField();
            if (Objects.nonNull(customField)) {
                createParams.addCustomFieldValue(customField.getIdAsLong(), new String[]{sprint});
            }
            createParams.setSkipScreenCheck(true);
            IssueService.UpdateValidationResult updateValidationResult = issueService.validateUpdate(UserUtil.getLoggedInUser(), testExec.getId(), createParams);

            // Errors from validating or applying the update return 400 with the error collection's
            // text.
            if (updateValidationResult.getErrorCollection().hasAnyErrors()) {
                msg = i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.error-creating-testexec", updateValidationResult.getErrorCollection().toString());
                return errorResponse(Response.Status.BAD_REQUEST, msg);
            }

            IssueService.IssueResult updateResult = issueService.update(UserUtil.getLoggedInUser(), updateValidationResult);
            if (updateResult.getErrorCollection().hasAnyErrors()) {
                msg = i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.error-creating-testexec", updateResult.getErrorCollection().toString());
                return errorResponse(Response.Status.BAD_REQUEST, msg);
            }
        }

        return Response.ok()
                .entity(new TestExecToTestResultBean(errors, associatedKeys, message, associatedNames))
                .type(MediaType.APPLICATION_JSON).build();
    }

    // Skips the call when the list is null or empty. Otherwise it passes every newly associated
    // execution together with the test in one call.
    private void recordAssociationHistory(Issue test, List<Issue> assignedTestExecutions) {
        if(CollectionUtils.isEmpty(assignedTestExecutions)) {
            return;
        }

        changeHistoryService.recordHistory( assignedTestExecutions, test);
    }

    // Creates the run and reports the outcome through the caller's lists. When createTestRun's
    // right-hand value is true, the execution's key and summary are added and the execution is
    // returned for history. Otherwise the already-associated text goes to message, not errors, and
    // the result is empty, so that execution gets no history entry.
    private Optional<Issue> associateTestExecution(Issue test, Issue testExec, ApplicationUser assignee, List<String> errors, List<String> associatedKeys, List<String> message, List<String> associatedNames) {

        // check if it already is associated or not
        if (testRunManager.createTestRun(testExec, test, assignee).getRight()) {
            associatedKeys.add(testExec.getKey());
            associatedNames.add(testExec.getSummary());
            return Optional.of(testExec);
        } else {
            String msg = i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.associate-existing.test-exec-already-associtated",
                    testExec.getKey(), test.getKey());
            message.add(msg);
            return Optional.empty();
        }
    }


    // After the license check, returns the test's saved table filters with 200. It returns 204 No
    // Content when the factory produces none.
    @GET
    @Path("/savedTableFilters")
    public Response getSavedTableFilters(@PathParam("testkey") final String testKey) {
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }
        
        return testTestRunBeanFactory.buildSavedTableFilters(testKey)
                .map(filters -> Response.ok(filters).cacheControl(noCacheControl).build())
                .orElseGet(() -> Response.noContent().build());
    }

    // Reads the active tab from the filtersValue parameter, which is expected to be a JSON object
    // with an activeTab string, such as {"activeTab":"name"}, resolved through
    // FilterTab.getByName. A missing or blank parameter, JSON that is not an object, a missing
    // activeTab key, or a name with no match all give BASIC, so the result is never null.
    @Nonnull
    private FilterTab getActiveTab() {
        return Optional.ofNullable(getParameter("filtersValue"))
            .filter(StringUtils::isNotBlank)
            .map(json -> new JsonParser().parse(json))
            .filter(JsonElement::isJsonObject)
            .map(JsonElement::getAsJsonObject)
            .filter(tabs -> tabs.has("activeTab"))
            .map(tabs -> tabs.get("activeTab"))
            .map(JsonElement::getAsString)
            .flatMap(FilterTab::getByName)
            .orElse(FilterTab.BASIC);
    }
}
