package com.soldara.raven.rest.internal.testplan;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.exception.LinkCreationException;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.GroupedStatusBean;
import com.soldara.raven.beans.MoveBean;
import com.soldara.raven.beans.RavenProjectBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestExecToTestPlanResultBean;
import com.soldara.raven.beans.TestPlanDateBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.TestSetBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.gh.GreenHopperIntegration;
import com.soldara.raven.issue.view.testplan.beans.CreateTestExecHelperBean;
import com.soldara.raven.issue.view.testplan.beans.TestPlanAddResultBean;
import com.soldara.raven.issue.view.testplan.beans.TestPlanBeanFactory;
import com.soldara.raven.issue.view.testplan.beans.TestPlanDeleteResultBean;
import com.soldara.raven.issue.view.testplan.beans.TestPlanFiltersBean;
import com.soldara.raven.issue.view.testplan.beans.TestPlanTestRunBean;
import com.soldara.raven.issue.view.testplan.beans.TestPlanUpdateBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.test.TestPlanTestColumnLayoutManager;
import com.soldara.raven.layout.columns.testplan.TestPlanTestExecColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.query.QueryIssuesManager;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.requirement.RequirementItem;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ParameterUtil;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.chart.ChartPriorityException;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanLinkCreator;
import com.soldara.raven.service.TestPlanTestValidatorHelper;
import com.soldara.raven.service.TestPlanTestsSortHelper;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.impl.TestStatusHelper;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.FilterUtils;
import com.soldara.raven.util.IssueFilterDialogRequestParserUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.ao.Entity;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * REST resource behind the Test Plan issue view: its Tests, Test Executions and related data.
 */
@Path("/testplan/{testplan}")
public class TestPlanResource extends AbstractDataTableResource {

    /**
     * Logs the localized error text before each NOT_FOUND or UNAUTHORIZED response, along with
     * debug traces of each operation.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TestPlanResource.class);

    /**
     * Shared serializer, used only by canAddMoreOneTest to turn its flat String map into the JSON
     * body.
     */
    private static final Gson gson = new Gson();

    /**
     * Message key reused by every endpoint that fails the permissionService.canEdit check.
     */
    private static final String noPermissionKey = "admin.errors.issues.no.permission.to.edit";

    /**
     * Filter fields accepted by the tests table. buildTestsOptions passes them to
     * applyFilterOptions, so any other field in the request's filter is not taken into the
     * options.
     */
    private static final Set<String> allowedFilterFields = Collections.unmodifiableSet(Sets.newHashSet("test_set", "testrun_assignee", "testrun_status", "test_environment"));

    private final I18nHelper i18nHelper;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final DataTablePreferences dataTablePreferences;

    private final TestPlanBeanFactory beanFactory;
    private final PermissionService permissionService;
    private final RavenIssueLinkService issueLinkService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunManager testRunManager;
    private final TestRunService testRunService;
    private final TestStatusHelper testStatusHelper;
    private final TestRunRepository testRunRepository;
    private final TestStatusManager testStatusManager;
    private final TestPlanTestColumnLayoutManager testColumnLayoutManager;
    private final TestPlanTestExecColumnLayoutManager testExecColumnLayoutManager;
    private final ExecutionStatusBeanFactory execStatusBeanFactory;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    /**
     * Second injected issue-type service. moveTest, deleteTests, deleteTest, findTestExecution,
     * deleteTestExecutionTests, deleteTestExecutions and removeTestExecutions use this one rather
     * than issueTypeService.
     */
    private final RavenIssueTypeService issueTypeService2;
    /**
     * Second injected link manager. moveTest and applyMove read TESTPLAN_TEST links through it;
     * the other endpoints use issueLinkManager.
     */
    private final RavenIssueLinkManager issueLinkManager2;
    private final IssueLinkRepository issueLinkRepository;
    private final RavenConfigurationService configurationService;
    private final TestPlanLinkCreator linkCreator;
    private final TestPlanTestsSortHelper sortHelper;
    private final ParameterUtil parameterUtil;
    private final TestPlanTestValidatorHelper validatorHelper;
    private final GreenHopperIntegration greenHopperIntegration;
    private final RavenUserPreferences userPreferences;
    private final SearchService searchService;
    private final DataSetFactory dataSetFactory;
    private final DatasetService datasetService;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final IssueService issueService;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final TestExecutionScopeFactory executionScopeFactory;
    private final QueryIssuesManager queryIssuesManager;
    private final DynamicTestPlanService dynamicTestPlanService;
    
    /**
     * All collaborators are constructor-injected. licenseService and searcher go only to the
     * superclass, ravenConfigurationService is stored as configurationService, and every other
     * argument is kept in the field of the same name.
     */
    public TestPlanResource(final LicenseService licenseService,
    		final I18nHelper i18nHelper,
    		final IssueManager issueManager,
    		final RavenIssueTypeService issueTypeService,
    		final DataTablePreferences dataTablePreferences,
    		final TestPlanBeanFactory beanFactory,
    		final PermissionService permissionService,
    		final RavenIssueLinkService issueLinkService,
    		final RavenIssueLinkManager issueLinkManager,
    		final TestRunManager testRunManager,
    		final TestRunService testRunService,
    		final TestStatusHelper testStatusHelper,
    		final TestRunRepository testRunRepository,
    		final TestStatusManager testStatusManager,
    		final TestPlanTestColumnLayoutManager testColumnLayoutManager,
    		final TestPlanTestExecColumnLayoutManager testExecColumnLayoutManager,
    		final ExecutionStatusBeanFactory execStatusBeanFactory,
    		final RavenCustomFieldValueProvider customFieldValueProvider,
    		final TestPlanLinkCreator linkCreator,
    		final IssueService issueService,
    		final ProjectManager projectManager, final UserManager userManager,
    		final TestExecutionScopeFactory executionScopeFactory, final QueryIssuesManager queryIssuesManager,
    		final RavenIssueTypeService issueTypeService2,
    		final RavenIssueLinkManager issueLinkManager2,
    		final IssueLinkRepository issueLinkRepository,
			final RavenConfigurationService ravenConfigurationService,
			final TestPlanTestsSortHelper sortHelper,
			final ParameterUtil parameterUtil,
			final IssueSearcher searcher,
			final TestPlanTestValidatorHelper validatorHelper,
			final GreenHopperIntegration greenHopperIntegration, 
			final RavenUserPreferences userPreferences, 
			final SearchService searchService,
			final DataSetFactory dataSetFactory,
			final DatasetService datasetService,
			final ArchivableEntityFilter archivableEntityFilter,
			final DynamicTestPlanService dynamicTestPlanService) {
    	// The superclass receives the license service and the issue searcher; the inherited
    	// helpers called here, hasValidLicense and queryIssues among them, belong to it.
    	super(licenseService,searcher);
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.dataTablePreferences = dataTablePreferences;
        this.beanFactory = beanFactory;
        this.permissionService = permissionService;
        this.issueLinkService = issueLinkService;
        this.issueLinkManager = issueLinkManager;
        this.testRunManager = testRunManager;
        this.testRunService = testRunService;
        this.testStatusHelper = testStatusHelper;
        this.testRunRepository = testRunRepository;
        this.testStatusManager = testStatusManager;
        this.testColumnLayoutManager = testColumnLayoutManager;
        this.testExecColumnLayoutManager = testExecColumnLayoutManager;
        this.execStatusBeanFactory = execStatusBeanFactory;
        this.customFieldValueProvider = customFieldValueProvider;
        this.linkCreator = linkCreator;
        this.issueService = issueService;
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.executionScopeFactory = executionScopeFactory;
        this.queryIssuesManager = queryIssuesManager;
        this.issueTypeService2 = issueTypeService2;
        this.issueLinkManager2 = issueLinkManager2;
        this.issueLinkRepository = issueLinkRepository;
        this.configurationService = ravenConfigurationService;
        this.sortHelper = sortHelper;
        this.parameterUtil = parameterUtil;
        this.validatorHelper = validatorHelper;
        this.greenHopperIntegration = greenHopperIntegration;
        this.userPreferences = userPreferences;
        this.searchService = searchService;
        this.dataSetFactory = dataSetFactory;
        this.datasetService = datasetService;
        this.archivableEntityFilter = archivableEntityFilter;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }



    /**
     * Tells the UI whether another Test may still be linked to the plan, and reports the
     * configured maximum.
     */
    @GET
    @Path("/canAddMoreOneTest")
    @Produces("application/json")
    public Response canAddMoreOneTest(@PathParam("testplan") String key) {
    	// hasValidLicense returns a ready error Response when the license check fails and null
    	// otherwise, so any non-null value is returned as is.
    	final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
    		    	
        // A null key is rejected with BAD_REQUEST before any lookup; a key that resolves to no
        // issue or to a non-plan issue gets NOT_FOUND.
        if (key == null) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testPlan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }
            
        final MutableIssue testPlan = issueManager.getIssueObject(key);
        if (testPlan == null) {
            String msg = i18nHelper.getText("common.label.issue-not-found", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if (!issueTypeService.isIssueOfType(testPlan, RavenIssueType.TESTPLAN)) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        // hasRoomForTestLink is true while the plan can take more Test links, so the "disable"
        // flag sent back is its negation. With room left the body holds "disable":"false".
        final boolean deactivate = validatorHelper.hasRoomForTestLink(testPlan);

        // Both entries are stored as Strings, so the JSON carries quoted values; a limit of 100
        // would be sent as "maxNumberOfTests":"100".
        final MapBuilder<String, String> mapBuilder = MapBuilder.newBuilder();
        mapBuilder.add("disable", String.valueOf(!deactivate));
        mapBuilder.add("maxNumberOfTests", String.valueOf(validatorHelper.getTestLimit()));

		return Response.ok(gson.toJson(mapBuilder.toMap())).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Feeds the Tests table of the plan. The request must carry the data-table parameters (echo,
     * paging, sorting, filter), which the inherited helpers read. Unlike several other endpoints,
     * it makes no license check.
     */
    @POST
    @Path("/get/tests")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces("application/json")
    public Response getTests(@PathParam("testplan") String key,
    							@FormParam("analysisEnvironment") String environmentFilter)  {
    	
        if (key == null) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testPlan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        final Issue testPlan = issueManager.getIssueObject(key);

        if (testPlan == null || !issueTypeService.isIssueOfType(testPlan, RavenIssueType.TESTPLAN)) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        LOGGER.debug("Retrieving Test Plan tests");

        // When the user cannot see the saved filter behind a dynamic plan, an empty wrapper is
        // still returned with status 200 and the request's echo value, so the table renders with
        // no rows instead of an error.
        if (!dynamicTestPlanService.hasFilterAccess(testPlan.getId())) {
            LOGGER.debug("You don''t have access to the Filter configured for this Test Plan therefore you can''t see the linked Tests.");
            return Response.ok(DataWrapperBean.empty(getEcho())).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
        }

        // The filter tab type comes from the filtersValue request parameter and selects how
        // buildTestsOptions applies the allowed filter fields.
        final FilterTab searchType = IssueFilterDialogRequestParserUtil.getSearchType(getParameter("filtersValue"));
        final DataTableOptions options = buildTestsOptions(searchType);

        final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
        final List<ColumnLayoutItem> items = testColumnLayoutManager.getColumnLayout(loggedInUser).getVisibleColumnLayoutItems();
        final List<ColumnDefinition> columnDefinitions = IntStream
                .range(0, items.size())
                .mapToObj(idx -> new ColumnDefinition(items.get(idx).getId(), idx))
                .collect(Collectors.toList());
        columnDefinitions.add(new ColumnDefinition(DataTableColumn.STATUS.getColumn().getId(), columnDefinitions.size()));

        // Must run after the options are built, because it either stores their page length or
        // overwrites it with the user's stored value.
        handleTestsPageLength(dataTablePreferences, options);

        String basicTabJql = getParameterValue("basicTabJql");

        String filtersValue = getParameterValue("filtersValue");

        // The filter string comes from the inherited buildFilter. The literal text "null" is
        // treated like a blank filter, so it is never validated.
        String filter = buildFilter(searchType);
        String errorMessage = StringUtils.EMPTY;

        if (StringUtils.isNotBlank(filter) && !StringUtils.equals(filter, "null") ) {
            final OperationResult result = FilterUtils.validateFilter(filter, options, dataSetFactory.create(),searchService);
            // An invalid filter clears the user's saved filters for this plan and blanks the
            // filter, the filter value and the basic-tab JQL. The table is then built unfiltered
            // and carries the validation message. Because filtersValue is now blank and
            // saveEntries is false, the saveFilterPreferences call below stores nothing.
            if (!result.isSuccessful()) {
                resetFilterPreferences(key, loggedInUser);
                filtersValue = StringUtils.EMPTY;
                filter = StringUtils.EMPTY;
                basicTabJql = StringUtils.EMPTY;
                errorMessage = result.getMessage();
            }
        }

        // Refreshing before the wrapper is built makes a dynamic plan list the Tests its filter
        // currently matches.
        dynamicTestPlanService.refreshTests(testPlan.getId());

        // The environment filter from the form, the current configuration and the (possibly
        // cleared) filter values all go to the bean factory, which produces the rows and totals.
        final DataWrapperBean bean = beanFactory.createTestsDataWrapper(testPlan, environmentFilter, getEcho(), options, configurationService.getConfiguration(), filter, filtersValue, errorMessage);

        // With saveEntries false, preferences are only written when filtersValue is non-blank. A
        // valid filter is therefore kept for the next visit and an empty one leaves the stored
        // value untouched.
        saveFilterPreferences(key, loggedInUser, basicTabJql, filtersValue, false);

        LOGGER.debug("Test Execution tests retrieved.");
        
        return Response.ok(bean).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Fills options from the request's paging and sorting parameters, then applies the filter tab
     * restricted to allowedFilterFields. No column definitions are passed, so only those filter
     * fields map into the options.
     */
    private DataTableOptions buildTestsOptions(final FilterTab searchType) {
        final DataTableOptions returnOptions = populateDataTableOptions(new DataTableOptions());
        return applyFilterOptions(returnOptions, new ColumnDefinition[0], allowedFilterFields, searchType);
    }

    /**
     * Saves the filter value and basic JQL for this user and plan when there is a filter value or
     * saving is forced. A blank key or a key that resolves to no issue skips the save without
     * error.
     */
    private void saveFilterPreferences(final String key, final ApplicationUser loggedInUser, final String basicTabJql, final String filtersValue, final boolean saveEntries) {
        if (isNotBlank(filtersValue) || saveEntries) {
            Optional.ofNullable(key).filter(StringUtils::isNotBlank).map(issueManager::getIssueObject)
                    .map(Issue::getId).ifPresent(issueId -> userPreferences.saveTestPlanFilters(loggedInUser, issueId, filtersValue, basicTabJql));
        }
    }

    /**
     * Writes null for both the filter value and the JQL. The plan then has no saved table filter
     * for this user, and findFiltersBean has nothing stored to return for it.
     */
    private void resetFilterPreferences(final String testPlanKey, final ApplicationUser loggedInUser) {
        Optional.ofNullable(testPlanKey).filter(Objects::nonNull).map(issueManager::getIssueObject)
                .map(Issue::getId).ifPresent(issueId -> userPreferences.saveTestPlanFilters(loggedInUser, issueId, null, null));
    }

    /**
     * When the request asks to save entries, the current page length becomes the user's stored
     * Tests page length; otherwise a stored length, if any, replaces the requested one. For
     * example, choosing 50 with saving on stores 50, and a later plain request is displayed with
     * 50 rows.
     */
    private void handleTestsPageLength(final DataTablePreferences dataTablePreferences, final DataTableOptions options) {
        if (isSaveEntries()) {
            dataTablePreferences.setTestsPageLength(options.getPositionLength());
        } else {
            Optional.ofNullable(dataTablePreferences.getTestsPageLength())
                    .ifPresent(value -> applyDisplayLength(value, options));
        }
    }

    /**
     * Links the Tests named in the body to the plan and returns how many were passed on, plus a
     * fresh status bar.
     */
    @POST
    @Path("/test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTests(@PathParam("testplan") String key, TestPlanUpdateBean updateBean) {
    	LOGGER.debug("Adding Test Plan tests");
    	
        if (key == null) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testplan-test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        if (updateBean == null) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testplan-test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        // An empty key array is a BAD_REQUEST with the same message as a missing key or body.
        if (updateBean.getKeys().length == 0) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testplan-test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }


        final Issue testPlan = issueManager.getIssueObject(key);

        // Plan type is checked through getIssueTypeDef here; a null plan short-circuits before the
        // type lookup.
        if (testPlan == null|| issueTypeService.getIssueTypeDef(testPlan.getIssueType()) != RavenIssueType.TESTPLAN) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }
        
        // Two separate checks must both pass: the edit permission and then the issue permission.
        // Each failure answers UNAUTHORIZED with its own message.
        if (!permissionService.canEdit(testPlan)) {
        	String msg = i18nHelper.getText(noPermissionKey);
        	LOGGER.error(msg);
        	return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }
        
		if (!permissionService.hasIssuePermission(testPlan)) {
			String msg = i18nHelper.getText("common.error.issue.permission", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
		}

        // A plan driven by a saved filter has its Tests set by that filter, so manual additions
        // are refused with UNAUTHORIZED.
        if(dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())){
            String msg = i18nHelper.getText("dynamic-testplans.resource.rest.api.tests", key);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

        final List<String> errors = new ArrayList<>();
        // Keys that resolve to no issue are dropped without a message, so the count reported is
        // the number of resolved issues. Three keys with one unknown report 2.
        final List<Issue> newTests = Stream.of(updateBean.getKeys()).map(issueManager::getIssueObject).filter(Objects::nonNull).collect(toList());
        try {
            // A LinkCreationException stops the request with BAD_REQUEST and the exception's
            // message; the status bar is not built in that case.
            linkCreator.addTestsToPlan(testPlan, newTests);
        } catch (final LinkCreationException e) {
            LOGGER.error("An error occurred when trying to add tests to a test plan", e);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }
        // Built after linking, so the counts already include the new Tests.
        final ExecStatusBarBean execStatus = execStatusBeanFactory.createStatusBar(testPlan);
        final TestPlanAddResultBean result = new TestPlanAddResultBean(newTests.size(), execStatus, errors);

        LOGGER.debug("Tests added to Test Execution.");

        return Response.ok().entity(result).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Re-ranks one Test inside the plan. The MoveBean says whether to move it to an absolute
     * index, a relative position, or next to another Test.
     */
    @POST
    @Path("/test/{testKey}/move")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveTest(@PathParam("testplan") String testplan,
						    		 @PathParam("testKey") String testKey,
						    		 MoveBean bean) {
    	
    	// Unlike the other endpoints, this BAD_REQUEST carries a fixed English message instead of
    	// a localized one.
    	if(testplan == null || testKey == null) {
			return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "TestPlan and Test keys are required.");
    	}
    	
    	LOGGER.debug("Re-rank Test in Test Plan");
    	
		final Issue testPlan = issueManager.getIssueObject(testplan);
		if (testPlan == null || issueTypeService2.getIssueTypeDef(testPlan.getIssueType()) != RavenIssueType.TESTPLAN) {
			String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", testplan);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
       
        // Only the edit permission is checked here; the separate issue permission check used by
        // the add and delete endpoints is not made.
        if (!permissionService.canEdit(testPlan)) {
        	String msg = i18nHelper.getText(noPermissionKey);
        	LOGGER.error(msg);
        	return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

		final Issue testIssue = issueManager.getIssueObject(testKey);
		if (testIssue == null || issueTypeService2.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TEST) {
			String msg = i18nHelper.getText("view-issue-testplan-tests-section.testnotfound", testKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
		
		// The rank belongs to the plan-to-test link, so the move needs that link; a Test that is
		// not in the plan answers NOT_FOUND.
		final RavenIssueLink issueLink = issueLinkManager2.getIssueLink(testPlan, testIssue, RavenIssueLinkType.TESTPLAN_TEST);
        if (issueLink == null) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.linknotfound", testplan, testKey);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
                
        // Any NOT_FOUND produced inside applyMove is passed straight back to the caller.
        final Response response = applyMove(bean, testPlan, issueLink);
		
        LOGGER.debug("TestPlan Test moved.");
        
        return response;
    }
    
	/**
	 * Only the first non-null field of the bean is used, in the order index, position, after,
	 * before. A bean with none set returns 200 and changes nothing.
	 */
	private Response applyMove(final MoveBean bean, final Issue testPlan,
			final RavenIssueLink issueLink) {

		if (bean.getIndex() != null) {
			moveToIndex(issueLink, bean.getIndex());
		} else if (bean.getPosition() != null) {
			moveToPosition(bean, issueLink);
		} else if (bean.getAfter() != null) {
			// The after and before references are paths, and the key is their last segment.
			final String afterKey = extractKey(bean.getAfter().getPath());
			final MutableIssue afterTest = issueManager.getIssueObject(afterKey);
			if (afterTest == null) {
				final String msg = i18nHelper.getText("view-issue-testplan-tests-section.testnotfound", afterKey);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
			}

			final RavenIssueLink afterLink = issueLinkManager2.getIssueLink(testPlan, afterTest, RavenIssueLinkType.TESTPLAN_TEST);
			// If the referenced Test is not linked to this plan, nothing is changed and the method
			// still answers 200.
			if (afterLink != null) {
				final int source = issueLink.getRank(), dest = afterLink.getRank();
				// The target rank is shifted only when the moved Test comes from below. Source 5
				// placed after rank 2 is written as 3; source 2 placed after rank 5 is written as
				// 5.
				final int finalDest = dest < source ? dest + 1 : dest;
				issueLinkRepository.updateRank(issueLink.getID(), finalDest, RavenIssueLinkType.TESTPLAN_TEST);
			}
		} else if (bean.getBefore() != null) {
			final String beforeKey = extractKey(bean.getBefore().getPath());
			final MutableIssue beforeTest = issueManager.getIssueObject(beforeKey);
			if (beforeTest == null) {
				final String msg = i18nHelper.getText("view-issue-testplan-tests-section.testnotfound", beforeKey);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
			}

			final RavenIssueLink beforeLink = issueLinkManager2.getIssueLink(testPlan, beforeTest, RavenIssueLinkType.TESTPLAN_TEST);
			// Like the after branch, a missing link for the referenced Test is a silent no-op.
			if (beforeLink != null) {
				final int source = issueLink.getRank(), dest = beforeLink.getRank();
				// The target rank is shifted only when the moved Test comes from above. Source 2
				// placed before rank 5 is written as 4; source 5 placed before rank 2 is written
				// as 2.
				final int finalDest = dest > source ? dest - 1 : dest;
				issueLinkRepository.updateRank(issueLink.getID(), finalDest, RavenIssueLinkType.TESTPLAN_TEST);
			}
		}
		return Response.ok().build();
	}

	/**
	 * The requested index is stored as the new rank without any range check in this class.
	 */
	private void moveToIndex(final RavenIssueLink issueLink, final Integer index) {
		issueLinkRepository.updateRank(issueLink.getID(), index, RavenIssueLinkType.TESTPLAN_TEST);
	}
	
	/**
	 * Computes the new rank from the link's current rank. At rank 4, Earlier writes 3, Later
	 * writes 5, First writes 1, and Last writes the rank of the last TESTPLAN_TEST link of the
	 * link's source issue.
	 */
	private void moveToPosition(final MoveBean bean, final RavenIssueLink issueLink) {

		final int rank = issueLink.getRank();
		
		switch (bean.getPosition()) {
		case Earlier:  	
			issueLinkRepository.updateRank(issueLink.getID(), rank-1, RavenIssueLinkType.TESTPLAN_TEST); break;
		case Later:
			issueLinkRepository.updateRank(issueLink.getID(), rank+1, RavenIssueLinkType.TESTPLAN_TEST); break;
		case First:
			issueLinkRepository.updateRank(issueLink.getID(), 1, RavenIssueLinkType.TESTPLAN_TEST); break;
		case Last:
			// The last element of the repository's link list for the plan supplies the rank used
			// for Last.
			final Iterable<RavenIssueLink> list = issueLinkRepository.getLinks(issueLink.getSourceIssue(), RavenIssueLinkType.TESTPLAN_TEST);
			final RavenIssueLink lastIssueLink = Iterables.getLast(list);
			if(lastIssueLink != null) {
				issueLinkRepository.updateRank(issueLink.getID(), lastIssueLink.getRank(), RavenIssueLinkType.TESTPLAN_TEST); break;
			}
		}
	}

	/**
	 * Takes the text after the last slash, so "a/b/ABC-1" gives "ABC-1". With no slash,
	 * lastIndexOf returns -1 and the whole string is kept.
	 */
	private String extractKey(String path) {

		return path.substring(path.lastIndexOf('/')+1);
	}

	/**
	 * Links Test Executions to the plan, then links every Test those executions run that the plan
	 * does not have yet.
	 */
	@POST
    @Path("/testexec")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTestExecutions(@PathParam("testplan") String key, TestPlanUpdateBean updateBean) {
    	LOGGER.debug("Adding Test Plan Test Executions");

        if (key == null) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testplan-test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        // Covers both a missing body and a null or empty key array.
        if (updateBean == null || ArrayUtils.isEmpty(updateBean.getKeys())) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testplan-test-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        final Issue testPlan = issueManager.getIssueObject(key);

        if (testPlan == null || issueTypeService.getIssueTypeDef(testPlan.getIssueType()) != RavenIssueType.TESTPLAN) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if (!permissionService.canEdit(testPlan)) {
        	String msg = i18nHelper.getText(noPermissionKey);
        	LOGGER.error(msg);
        	return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }
        
		if (!permissionService.hasIssuePermission(testPlan)) {
			String msg = i18nHelper.getText("common.error.issue.permission", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
		}

        final List<String> errors = new ArrayList<>();
        // Keys that are not execution issues are recorded in errors instead of failing the
        // request. The links are created for the rest before any later check.
        final Collection<Issue> executions = linkTestExecutions(testPlan, updateBean.getKeys(), errors);
        // We need to add the tests from the related test executions to the test plan
        LOGGER.debug("Test executions added to test plan.\nAdding Tests from test executions to Test Plan");
        List<Long> newTestIssueIds;
        // Read after the executions are linked, so it holds the Tests the plan already had before
        // any from the executions are added.
        final List<Long> existingTestIssueIds = getTestIssueIds(testPlan);
    	// For a dynamic plan the new execution links stay, but no Tests are added; the count
    	// returned is the number of Tests already linked.
    	if (dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())) {
    		LOGGER.debug("Test Plan with key {} is configured with saved filter and so Tests cannot be added or deleted"  , key);
    		final ExecStatusBarBean execStatus = execStatusBeanFactory.createStatusBar(testPlan);
    		final TestPlanAddResultBean result = new TestPlanAddResultBean(existingTestIssueIds.size(), execStatus, errors);
    		return Response.ok().entity(result).type(MediaType.APPLICATION_JSON).build();
    	}
        // Multiple test executions may contain similar Test and we need to add only once.
        newTestIssueIds = executions.stream()
                .flatMap(exec -> testRunRepository.getTestRunsByExecution(exec.getId()).stream())
                .map(TestRun::getTestIssueId)
                .distinct()
                .filter(id -> id > 0 && !existingTestIssueIds.contains(id))
                .collect(toList());

        final List<Issue> scheduledTests = issueManager.getIssueObjects(newTestIssueIds);
        try {
            linkCreator.addTestsToPlan(testPlan, scheduledTests);
        } catch (final LinkCreationException e) {
            LOGGER.error("An error occurred when trying to add tests to a test plan", e);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }
        final ExecStatusBarBean execStatus = execStatusBeanFactory.createStatusBar(testPlan);
        // The count reported is the number of Test issues handed to the link creator, while errors
        // carries the execution keys that were skipped.
        final TestPlanAddResultBean result = new TestPlanAddResultBean(scheduledTests.size(), execStatus, errors);

        LOGGER.debug("Tests added to Test Plan.");

        return Response.ok().entity(result).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Returns the target issue ids of the plan's outward TESTPLAN_TEST links, in the order the
     * manager returns them.
     */
    private List<Long> getTestIssueIds(Issue testPlan) {
        return issueLinkManager.getOutwardIssueLinkObjects(testPlan, RavenIssueLinkType.TESTPLAN_TEST)
                .stream().map(RavenIssueLink::getTargetIssue).collect(toList());
    }

    /**
     * Resolves each key in request order, keeps only execution issues, and creates all their links
     * to the plan in one service call. It returns the same list so the caller can read their test
     * runs.
     */
    private Collection<Issue> linkTestExecutions(Issue testPlan, String[] testExecutionKeys, List<String> errors) {
        final List<Issue> testExecs = Arrays.stream(testExecutionKeys)
                .map(key -> findTestExecution(key, errors))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(toList());
        issueLinkService.createLinksFromIssues(testExecs, testPlan);
        return testExecs;
    }

    /**
     * Appends a localized "not found" message for the key to the shared errors list whenever the
     * issue is not an execution issue.
     */
    private Optional<Issue> findTestExecution(String testExecutionKey, List<String> errors) {
        final MutableIssue issue = (MutableIssue) issueManager.getIssueObject(testExecutionKey);
        if (!issueTypeService2.isExecutionIssue(issue)) {
            errors.add(i18nHelper.getText("view-issue-testplan-tests-section.testexecnotfound", testExecutionKey));
            return Optional.empty();
        } else {
            return Optional.of(issue);
        }
    }

    /**
     * Returns the user's stored table filters for the plan, or 204 No Content when findFiltersBean
     * finds none.
     */
    @GET
    @Path("/savedTableFilters")
    public Response getSavedTableFilters(@PathParam("testplan") final String key) {
        final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
        final Optional<TestPlanFiltersBean> filtersBean = beanFactory.findFiltersBean(key);
		return filtersBean.map(filters -> Response.ok(filters).cacheControl(ResponseHelper.noCacheControl).build())
				.orElseGet(() -> Response.noContent().build());
    }

    /**
     * Returns the filter definitions the table offers; it does not depend on the plan key.
     */
    @GET
    @Path("/filters")
    public Response getFilters() {
        final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
        return Response.ok(beanFactory.createFiltersBean()).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Creates a new Test Execution for the plan from query parameters, copies the plan's dates
     * into it, and creates Test Runs for the Tests listed in the body. Problems after creation are
     * returned in the result's error list, not as an error status.
     */
    @POST
    @Path("/createtestexec")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTestExecution(@PathParam("testplan") String key,
                      @QueryParam("projectKey") String projectKey,
                      @QueryParam("summary") String summary,
                      @QueryParam("assignee") String assignee,
                      @QueryParam("priority") String priorityRequest,
                      @QueryParam("fixVersion") String fixVersion,
                      @QueryParam("environment") String environmentState,
                      @QueryParam("revision") String revisionState,
                      @QueryParam("sprint") String sprintState,
                      List<String> testKeyList) {
        final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
        final IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

        final List<String> errors = new ArrayList<>();
        final Issue testPlan = issueManager.getIssueObject(key);
        
        // A key that does not resolve to a Test Plan answers NOT_FOUND before any input is
        // checked.
        if (!issueTypeService.isTestPlan(testPlan)) {
			String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
        
        if (!permissionService.hasIssuePermission(testPlan)) {
			String msg = i18nHelper.getText("common.error.issue.permission", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
		}
        
        // Project key and summary are the only required inputs; every other parameter is optional.
        if (StringUtils.isBlank(projectKey) || StringUtils.isBlank(summary)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("view-issue-testrun-section.action.create-test-execution.rest.invalid-arguments2"));
        }
        final Project project = projectManager.getProjectObjByKey(projectKey);

        if (Objects.isNull(project)) {
            final String errorMessage = i18nHelper.getText("view-issue-testrun-section.action."
                    + "associate-test-execution.rest.invalid-project", projectKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }
        // An unknown assignee name is ignored: the issue is created unassigned and the Test Runs
        // below get a null user.
        ApplicationUser userTmp = null;
        if (Objects.nonNull(assignee) && !assignee.isEmpty()) {
            userTmp = userManager.getUserByName(assignee);
            if (Objects.nonNull(userTmp)) {
                issueInputParameters.setAssigneeId(userTmp.getUsername());
            }
        }
        final ApplicationUser user = userTmp;
        issueInputParameters.setSummary(summary);
        issueInputParameters.setProjectId(project.getId());
        issueInputParameters.setIssueTypeId(issueTypeService.getStoredIssueTypeId(RavenIssueType.TESTEXECUTION));
        // The reporter is always the logged-in user, and the plan key is written into the Test
        // Plan custom field of the new execution.
        issueInputParameters.setReporterId(UserUtil.getLoggedInUser().getName());
        issueInputParameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN).getId(), key);
        // Environments arrive comma separated and become one value each, so "Chrome,Linux" sets
        // two. The literal "null" counts as not given.
        if(Objects.nonNull(environmentState) && !environmentState.equals("null")) {
            issueInputParameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getId(),
                    environmentState.split(","));
        }

        // Fix versions are comma separated numeric ids: "10,20" becomes [10, 20]. The first
        // non-numeric entry, as in "10,x", answers BAD_REQUEST before anything is created.
        if(Objects.nonNull(fixVersion) &&  !fixVersion.equals("null")){
            final List<String> versionIds = Arrays.asList(fixVersion.split(","));
            final Long[] fixVersionIds = new Long[versionIds.size()];
            for(int i = 0; i < versionIds.size();i++){
                try{
                    fixVersionIds[i] = Long.parseLong(versionIds.get(i));
                }
                catch(NumberFormatException e)
                {
                    final String errorMessage = i18nHelper.getText("view-issue-testrun-section.action."
                            + "associate-test-execution.rest.error-creating-testexec", e.getMessage());
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
                }
            }
            issueInputParameters.setFixVersionIds(fixVersionIds);
        }

		// An empty result from parsePriority leaves the priority unset. An invalid value raises
		// ChartPriorityException, which carries the response to return.
		try {
			parameterUtil.parsePriority(priorityRequest)
					.ifPresent(prio -> issueInputParameters.setPriorityId(prio.getId()));
		} catch (ChartPriorityException priorityException) {
            LOGGER.error("Invalid Priority '{}'", priorityRequest);
			return priorityException.getResponse();
		}

        if(Objects.nonNull(revisionState) && !revisionState.equals("null")){
            issueInputParameters.addCustomFieldValue(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId(), revisionState);
        }

        // The sprint value is only applied when the sprint field is available from the board
        // integration; otherwise it is ignored.
        if(StringUtils.isNotEmpty(sprintState)) {
        	final CustomField sprintField = greenHopperIntegration.getSprintField();
        	if (Objects.nonNull(sprintField)) {
        		issueInputParameters.addCustomFieldValue(sprintField.getIdAsLong(), sprintState);
        	}
        }

        // Must come before validateCreate so the copied dates are validated with the other fields.
        copyDates(testPlan, issueInputParameters);

        // Validation errors answer BAD_REQUEST with the error collection in the message, and no
        // issue is created.
        final IssueService.CreateValidationResult createValidationResult = issueService
                .validateCreate(UserUtil.getLoggedInUser(), issueInputParameters);

        if (createValidationResult.getErrorCollection().hasAnyErrors()) {
            final String errorMessage = i18nHelper.getText("view-issue-testrun-section.action."
                            + "associate-test-execution.rest.error-creating-testexec", createValidationResult.getErrorCollection());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        final IssueService.IssueResult issueResult = issueService
                .create(UserUtil.getLoggedInUser(), createValidationResult);

        // Creation errors are reported by field name only: the keys of the error map joined with
        // ", ".
        if (issueResult.getErrorCollection().hasAnyErrors()) {
            final String errors1 = issueResult.getErrorCollection().getErrors().keySet().stream().collect(Collectors.joining(", "));
            String errorMessage = i18nHelper.getText("view-issue-testrun-section.action."
                            + "associate-test-execution.rest.error-creating-testexec-missing-fields", errors1);
            LOGGER.error("issueResult has an error: {}", errors1);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        final String testExecKey = issueResult.getIssue().getKey();

        // The created issue is loaded again by key and must have the Test Execution type before
        // any runs are added.
        final MutableIssue testExec = (MutableIssue) issueManager.getIssueObject(testExecKey);
        if (testExec != null && issueTypeService.getIssueTypeDef(testExec.getIssueType()) == RavenIssueType.TESTEXECUTION) {
            // Lacking execute permission only adds a message to errors; the Test Runs are still
            // created.
            if (!permissionService.canExecute(testExec)) {
                final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
                errors.add(i18nHelper.getText("import-exec-results.error.test-key-not-allowed-for-user", loggedInUser.getDisplayName(), testExecKey));
            }

            // Archived Tests are filtered out before the runs are created for the chosen assignee.
            if (Objects.nonNull(testKeyList) && testKeyList.size() > 0) {
                final List<Issue> newTests = testKeyList.stream()
                        .map(issueManager::getIssueObject)
                        .filter(archivableEntityFilter::isNotArchived)
                        .collect(toList());
                testRunManager.createTestRuns(testExec, newTests, user);
            }
        } else {
            errors.add(i18nHelper.getText("view-issue-testrun-section.testnotfound", testExecKey));
        }

        // Answers 200 even when errors is non-empty, returning the new key and the plan summary.
        return Response.ok(new TestExecToTestPlanResultBean(errors, testExecKey, testPlan.getSummary())).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Copies the start and end date fields of the plan into the new execution as date-picker
     * strings.
     */
    private void copyDates(final Issue testPlan, final IssueInputParameters issueInputParameters) {
        copyDate(CustomFieldKey.TESTEXEC_START_DATE, testPlan, issueInputParameters);
        copyDate(CustomFieldKey.TESTEXEC_END_DATE, testPlan, issueInputParameters);

    }

    /**
     * Skips quietly when the field is not configured or the plan has no value. Otherwise the value
     * is cast to Date and formatted with the date-picker format used by the create form.
     */
    private void copyDate(CustomFieldKey fieldKey, Issue testPlan, IssueInputParameters issueInputParameters) {
        final CustomField customField = CustomFieldUtil.getCustomField(fieldKey);
        if (customField == null) {
            return;
        }
        final Object startDate = testPlan.getCustomFieldValue(customField);

        if (startDate == null) {
            return;
        }

        final String formattedStart = RavenDateFormatter.getInstance().formatDateTimePicker((Date) startDate);
        issueInputParameters.addCustomFieldValue(customField.getId(), formattedStart);
    }

    /**
     * Returns null when the field is not configured; otherwise the field value is passed to the
     * date-picker formatter.
     */
    private String formatDate(CustomFieldKey fieldKey, Issue issue) {
        final CustomField customField = CustomFieldUtil.getCustomField(fieldKey);
        if (customField == null) {
            return null;
        }

        return RavenDateFormatter.getInstance().formatDateTimePicker((Date) issue.getCustomFieldValue(customField));
    }


    /**
     * Returns the plan's start and end dates with their custom field ids, which the client uses to
     * prefill a new execution.
     */
    @GET
    @Path("/getDates")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDates(@PathParam("testplan") String testPlanKey) {
        final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
        final MutableIssue testPlan = (MutableIssue) issueManager.getIssueObject(testPlanKey);

        if (null != testPlan) {
            final String startDate = formatDate(CustomFieldKey.TESTEXEC_START_DATE, testPlan);
            final String endDate = formatDate(CustomFieldKey.TESTEXEC_END_DATE, testPlan);
            // An unconfigured field gives an empty id string rather than null.
            final String startId = (CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE) != null) ? CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE).getId() : "";
            final String endDateId = (CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE) != null) ? CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE).getId() : "";
            return Response.ok(new TestPlanDateBean(startDate, endDate, startId, endDateId)).cacheControl(ResponseHelper.noCacheControl).build();
        } else {
            // A key with no issue answers BAD_REQUEST with a fixed English message. There is no
            // issue-type check on this path.
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Error retrieving the dates from the test plan!");
        }
    }

    /**
     * Removes the Tests named by the repeated testKeys query parameter from the plan and returns
     * the updated status bar.
     */
    @DELETE
    @Path("/test/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTests(@PathParam("testplan") String key, @QueryParam("testKeys") List<String> testKeys) {
        // A missing plan key, a missing key list and an empty key list all give the same
        // BAD_REQUEST.
        if (key == null || testKeys == null || testKeys.size() == 0) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testplan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

    	LOGGER.debug("Deleting Test Plan tests");

        final Issue testPlan = issueManager.getIssueObject(key);

        if (!issueTypeService2.isTestPlan(testPlan)) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if(!permissionService.canEdit(testPlan)) {
        	String msg = i18nHelper.getText(noPermissionKey);
        	LOGGER.error(msg);
        	return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }
        
        if (!permissionService.hasIssuePermission(testPlan)) {
			String msg = i18nHelper.getText("common.error.issue.permission", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
		}

        // Dynamic plans take their Tests from a filter, so removals are refused with UNAUTHORIZED
        // after the permission checks.
        if(dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())){
            String msg = i18nHelper.getText("dynamic-testplans.resource.rest.api.tests", key);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

        removeTests(testPlan, testKeys);
        // Recomputed after the removal so the counts already exclude the removed Tests.
        final ExecStatusBarBean status = execStatusBeanFactory.createStatusBar(testPlan);
        LOGGER.debug("Test Plan tests deleted.");
        return Response.ok(status).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Same checks and effect as deleteTests, for the one Test named in the path.
     */
    @DELETE
    @Path("/test/{testKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTest(@PathParam("testplan") String key, @PathParam("testKey") String testKey) {
        if (key == null || testKey == null) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testplan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

    	LOGGER.debug("Deleting Test Plan tests");

        final Issue testPlan = issueManager.getIssueObject(key);

        if (!issueTypeService2.isTestPlan(testPlan)) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if(!permissionService.canEdit(testPlan)) {
        	String msg = i18nHelper.getText(noPermissionKey);
        	LOGGER.error(msg);
        	return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }
        
        if (!permissionService.hasIssuePermission(testPlan)) {
			String msg = i18nHelper.getText("common.error.issue.permission", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
		}

        if(dynamicTestPlanService.isDynamicTestPlan(testPlan.getId())){
            String msg = i18nHelper.getText("dynamic-testplans.resource.rest.api.tests", key);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

        removeTests(testPlan, Collections.singletonList(testKey));
        final ExecStatusBarBean status = execStatusBeanFactory.createStatusBar(testPlan);
        LOGGER.debug("Test Plan tests deleted.");
        return Response.ok(status).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Resolves the keys and keeps only Test issues. For each link from the plan to one of them,
     * the dataset stored under that link's id for the Test Plan test entity type is deleted.
     */
    private void removeTests(Issue testPlan, Collection<String> testKeys) {
        final List<Issue> tests = testKeys.stream()
                .map(issueManager::getIssueObject)
                .filter(issue -> issueTypeService.isIssueOfType(issue, RavenIssueType.TEST))
                .collect(toList());

        issueLinkService.findLinksFrom(testPlan, tests).stream()
                .map(Entity::getID)
                .forEach(linkId -> datasetService.deleteDataset(linkId, DatasetEntityType.TEST_TP)); 
    }

    /**
     * Lists the Test Runs of one Test within the plan, optionally restricted to executions tagged
     * with given environments.
     */
    @GET
    @Path("/innertestexecutions/{test}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getInnerTestExecutions(@PathParam("testplan") String key,
								  @PathParam("test") String testKey,
								  @QueryParam("testEnvironments") String testEnvironments) {

    	if(key == null || testKey == null) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.error.testplan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
    	}

        LOGGER.debug("Retriving Test Plans Tests Test Executions");

		final Issue testPlan = issueManager.getIssueObject(key);

        if (testPlan == null ||  issueTypeService.getIssueTypeDef(testPlan.getIssueType()) != RavenIssueType.TESTPLAN) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

		final Issue testIssue = issueManager.getIssueObject(testKey);
		
		if (testIssue == null || issueTypeService.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TEST) {
			String msg = i18nHelper.getText("view-issue-testplan-tests-section.testnotfound", testKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
    	
		// The runs are bounded by a scope built from the plan and exclude archived entities.
		final TestPlanScope testPlanScope = executionScopeFactory.createScope(testPlan);
    	
		List<RequirementItem> tests = testRunService.getTestRunsForIssue(testIssue,testPlanScope, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);

		// A run is kept when its execution has a label equal to any requested environment. The
		// match is exact and case-sensitive: "Chrome,Firefox" keeps a run whose execution is
		// labelled Firefox. anyMatch stops at the first hit, so each run is added at most once.
		if (testEnvironments != null && !testEnvironments.isEmpty()) {
			final ArrayList<String> environmentFilter = new ArrayList<>(asList(testEnvironments.split(",")));
			final List<RequirementItem> filteredTests = new ArrayList<>();
			tests.forEach((final RequirementItem test) -> environmentFilter.stream().anyMatch((final String env) -> {
				if (customFieldValueProvider.getTestEnvironments(test.getTestExecution()).stream().anyMatch((Label label) -> label.getLabel().equals(env))) {
					filteredTests.add(test);
					return true;
				}
				return false;
			}));
			tests = filteredTests;
		}

		// The filtered requirement items become the run beans returned to the client.
		return Response.ok(beanFactory.createTestRunBeans(tests)).cacheControl(ResponseHelper.noCacheControl).build();
	}
    
    /**
     * Returns a TestRunModel defined from the specified arguments
     * @param testPlanKey 
     * @param testKey
     * @param testExecKey
     * @return HTTP Response with The TestRun
     */
    @GET
    @Path("/{test}/{testExec}/status")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getTestRunStatus(@PathParam("testplan") final String testPlanKey,
    							@PathParam("test") final String testKey, 
    							@PathParam("testExec") final String testExecKey) {
    	
		final Issue testPlan = issueManager.getIssueObject(testPlanKey);
		if (testPlan == null || issueTypeService.getIssueTypeDef(testPlan.getIssueType()) != RavenIssueType.TESTPLAN) {
			String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", testPlanKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
    	
    	final Issue testExec = issueManager.getIssueObject(testExecKey);
    	
		// Both the Test Execution and the sub-task Test Execution types are accepted.
		if ((testExec == null) || (issueTypeService.getIssueTypeDef(testExec.getIssueType()) != RavenIssueType.TESTEXECUTION  && 
				                   issueTypeService.getIssueTypeDef(testExec.getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION)) {
			String msg = i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testExecKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
		
		final Issue test  = issueManager.getIssueObject(testKey);
		
		if ((test == null) || (issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST)) {
			String msg = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}

		// The run is found by the pair of execution id and test id; if the Test is not in that
		// execution, the answer is NOT_FOUND.
		final TestRun testRun =  testRunRepository.findTestRun(testExec.getId(), test.getId());
		if(testRun == null) {
			final String msg = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, testKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
		
		final TestPlanTestRunBean testPlanBean = buildTestRunBean(testRun, testPlan, test, testExec);
		
		// Wraps the bean with an empty error list and a true success flag.
		return Response.ok(new com.soldara.raven.model.OperationResult(testPlanBean,ErrorCollections.empty().getErrorMessages(),true)).cacheControl(ResponseHelper.noCacheControl).build();
	}

	/**
	 * Builds the row bean from the run, its Test and its execution. It then attaches the Test's
	 * overall status in the plan, which testStatusHelper computes from the plan and the Test
	 * rather than from this one run.
	 */
	private TestPlanTestRunBean buildTestRunBean(final TestRun testRun, final Issue testPlan, final Issue test,
			final Issue testExec) {
	
		final TestRunAdapter adapter = new TestRunAdapter(testRun, test, testExec);
		final RequirementItem testRequirementItem = RequirementItem.fromTestRun(adapter, testStatusManager);
		final TestPlanTestRunBean testPlanBean = beanFactory.createTestRunBean(testRequirementItem);
		final TestRunStatus status = testStatusHelper.getTestPlanStatus(testPlan, test);
		testPlanBean.setNewStatus(status);
		return testPlanBean;
	}
    
    /**
     * Sets the status of one Test Run. The body is the raw status id, and the response carries the
     * refreshed row with the Test's plan-level status.
     */
    @POST
    @Path("/execute/{testexec}/{test}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response executeTestRun(@PathParam("testplan") String key, 
						      @PathParam("testexec") String testExecKey, 
						      @PathParam("test") String testKey, 
						      String statusId) {

		final Issue testPlan = issueManager.getIssueObject(key);
		if (testPlan == null
				|| issueTypeService.getIssueTypeDef(testPlan.getIssueType()) != RavenIssueType.TESTPLAN) {
			String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
    	
    	// The plan is checked before the execution and test keys, so a bad plan answers NOT_FOUND
    	// even when those keys are missing.
    	if(testExecKey == null || testKey == null) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.error.testexec-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
    	}

        LOGGER.debug("Executing Test Run...");

		final Issue testExec = issueManager.getIssueObject(testExecKey);

        if (testExec == null ||  (issueTypeService.getIssueTypeDef(testExec.getIssueType()) != RavenIssueType.TESTEXECUTION  && 
				                  issueTypeService.getIssueTypeDef(testExec.getIssueType()) != RavenIssueType.SUBTASKTESTEXECUTION)) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testExecKey);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

		final Issue test = issueManager.getIssueObject(testKey);

		if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST) {
			String msg = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}
              
        // The execute permission on the execution is checked first, then the per-run rule in
        // isAllowedToExecute, which uses the restricted-to-assignee message.
        if(!permissionService.canExecute(testExec)) {
        	final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
    		final String errorMessage = i18nHelper.getText("execute-test-action.user.permission.execute.error",
					loggedInUser.getDisplayName());
			LOGGER.error(errorMessage);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        // Let's locate the Test Run
		TestRun testRun = testRunRepository.findTestRun(testExec.getId(), test.getId());

		if (testRun == null) {
			final String msg = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey,
					testKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}

		if (!testRunManager.isAllowedToExecute(testRun)) {
			final String errorMessage = i18nHelper.getText("raven-admin-config.general.restricted-to-assignee.title");
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
		}
		
		// The body must parse as an integer status id. NumberFormatException is an
		// IllegalArgumentException, so "abc" is caught here along with any
		// IllegalArgumentException from getStatusById. Either way status stays null and the
		// request answers BAD_REQUEST.
		TestRunStatus status = null;
		if(statusId != null){
			try{
				status = testStatusManager.getStatusById(Integer.parseInt(statusId));
			}
			catch (IllegalArgumentException e) {
			}
		}
		
		if(status == null){
            final String msg = i18nHelper.getText("view-issue-testexec-tests-section.execute-testrun.invalid-status");
            LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
		}

        // The change goes through the locked variant of the status update; a failed result answers
        // BAD_REQUEST with its message.
        final OperationResult result = testRunManager.changeTestRunStatusLocked(testRun, status);
		if(result.failed()) {
			return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getMessage());
		}
		
        LOGGER.debug("Test Run executed successfully.");

		// Built after the change so the plan-level status reflects the new run status.
		final TestPlanTestRunBean testPlanBean = buildTestRunBean(testRun, testPlan, test, testExec);
		
		return Response.ok(new com.soldara.raven.model.OperationResult(testPlanBean,result.isSuccessful())).cacheControl(ResponseHelper.noCacheControl).build();
    }

    
    /**
     * Removes Test Runs for the given Tests from one execution of the plan, then returns the first
     * Test's plan status and the plan's status bar.
     */
    @DELETE
    @Path("/testexec/{testExecKey}/test/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTestExecutionTests(@PathParam("testplan") String key,
                      @PathParam("testExecKey") String testExecKey,
                      @QueryParam("testKeys") List<String> testKeys) {

        final MutableIssue testPlan = (MutableIssue) issueManager.getIssueObject(key);

        // The plan is validated and its issue permission checked before the path and query inputs
        // are.
        if (!issueTypeService2.isTestPlan(testPlan)) {
            String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }
        if (!permissionService.hasIssuePermission(testPlan)) {
            String msg = i18nHelper.getText("common.error.issue.permission", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

        if(testExecKey == null || testKeys == null || testKeys.size() == 0) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.error.testexec-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        LOGGER.debug("Deleting Test Execution test");

        final MutableIssue testExec = (MutableIssue) issueManager.getIssueObject(testExecKey);

        // Any execution issue type passes here. The caller needs both edit and issue permission on
        // the execution, besides issue permission on the plan.
        if (!issueTypeService2.isExecutionIssue(testExec)) {
            String msg = i18nHelper.getText("view-issue-testexec-tests-section.testexecnotfound", testExecKey);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if (!permissionService.canEdit(testExec)) {
            String msg = i18nHelper.getText(noPermissionKey);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

		if (!permissionService.hasIssuePermission(testExec)) {
			String msg = i18nHelper.getText("common.error.issue.permission", testExecKey);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
		}

        LOGGER.debug("     ~^~^~^~^ #### Validating Test issue keys to delete.");
        // The timestamps only feed the elapsed-time debug lines.
        long t1 = System.nanoTime();

        // Keys with no issue are dropped, and only runs of the remaining Tests in this execution
        // are fetched.
        final List<Issue> testToDeleteIssues = testKeys.stream().map(issueManager::getIssueObject).filter(Objects::nonNull).collect(toList());
        final List<Long> testToDeleteIssuesIds = testToDeleteIssues.stream().map(Issue::getId).collect(toList());
        final List<TestRun> testRunsList = testRunRepository.getTestRunsByExecutionAndTests(testExec.getId(),
        		Lists.newArrayList(testToDeleteIssuesIds).toArray(new Long[]{}));
        final Set<Long> testIssueIds = testRunsList.stream().map(TestRun::getTestIssueId).filter(Objects::nonNull).collect(toSet());
        // Every resolved Test must have a run in the execution. Keys T1 and T2, where only T1 has
        // a run, answer NOT_FOUND naming T2 and delete nothing.
        final Optional<Issue> failedTestIssues = testToDeleteIssues.stream().filter(issue -> !testIssueIds.contains(issue.getId())).findFirst();
        if (failedTestIssues.isPresent()) {
        	String msg = i18nHelper.getText("view-issue-testexec-tests-section.testrunnotfound", testExecKey, failedTestIssues.get().getKey());
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }
        
        LOGGER.debug("     ~^~^~^~^ #### Test issue keys validated. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t1));

        long t2 = System.nanoTime();
        // All matched runs are deleted in one bulk call; any reported error answers BAD_REQUEST
        // with the service's messages.
        final ServiceResultBean result = testRunService.bulkDeleteTestRuns(testRunsList);
        LOGGER.debug("     ~^~^~^~^ #### Test Runs deleted. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t2));

        if(result.hasErrors()){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getErrorMessages());
        } 
        
		// The returned Test status is computed for the first key in the request only, even when
		// several Tests were removed.
		final TestRunStatus testRunStatus = testStatusHelper.getTestPlanStatus(testPlan, issueManager.getIssueObject(testKeys.get(0)));
		final TestRunStatusBean testRunStatusBean = new TestRunStatusBean(testRunStatus);
		final ExecStatusBarBean status = execStatusBeanFactory.createStatusBar(testPlan);
        LOGGER.debug("Test Execution test deleted.");
        final TestPlanDeleteResultBean operationResult = new TestPlanDeleteResultBean(testRunStatusBean, status);
        return Response.ok(operationResult).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Returns a Helper Bean used to create a Test Execution of a Test Plan
     * @param testplan the test plan issue key
     * @return Response containing a CreateTestExecHelper object
     */
    @GET
    @Path("/createtestexechelper")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCreateTestExecutionHelper(@PathParam("testplan") String testplan,
								 @QueryParam("testKeys") String testKeysRequest,
								 @QueryParam("selectedStatus") String selectedStatuses,
								 @QueryParam("environment") String environmentState) {
        final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
    	final Issue testPlan = issueManager.getIssueObject(testplan);
        if (testPlan == null || issueTypeService.getIssueTypeDef(testPlan.getIssueType()) != RavenIssueType.TESTPLAN) {
			String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", testplan);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        // A placeholder sprint is used unless the plan's sprint field value is a non-empty list
        // whose first element is a Sprint. In that case that sprint's name and id replace the
        // placeholder.
        final CreateTestExecHelperBean.Sprint suggestedSprint = new CreateTestExecHelperBean.Sprint("1", -1L);
        final CustomField sprintCustomField = greenHopperIntegration.getSprintField();
        if(sprintCustomField != null) {
            Object sprintObject = sprintCustomField.getValue(testPlan);
            if(sprintObject instanceof List && ((List<?>)sprintObject).size() > 0 && ((List<?>)sprintObject).get(0) instanceof Sprint){
                suggestedSprint.setName(((Sprint)((List<?>)sprintObject).get(0)).getName());
                suggestedSprint.setValue(((Sprint)((List<?>)sprintObject).get(0)).getId());
            }
        }
        // Each fix version of the plan becomes a name and id pair to preselect.
        final List<CreateTestExecHelperBean.FixVersion> suggestedfixVersionsIds =  testPlan.getFixVersions().stream().map(version-> new CreateTestExecHelperBean.FixVersion(version.getName(),version.getId()))
                .collect(toList());
        String suggestedAssignee = "";
        Integer suggestedAssigneeCount = 0;
        final String projectKey = testPlan.getProjectObject().getKey();

        // Without the Test Execution issue type there is nothing to create, so the request answers
        // NOT_FOUND.
        Optional<IssueType> issueType = issueTypeService.safeGetIssueType(RavenIssueType.TESTEXECUTION);
        if (!issueType.isPresent()) {
            String msg = i18nHelper.getText("raven.import-exec-results.invalid-issue-type", RavenIssueType.TESTEXECUTION.getDisplayName());
            LOGGER.error("Test Execution Issue Type not found.");
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }
        // Only projects whose issue types include the Test Execution type are offered as targets.
        final List<RavenProjectBean> projects = projectManager.getProjects().stream()
                .filter(p -> p.getIssueTypes().contains(issueType.get()))
                .map(RavenProjectBean::new)
                .collect(toList());
        final Long projectId = testPlan.getProjectId();

        Map<String,Integer> testExecutorMap = new HashMap<>();

        List<String> listTests;

        // The Test list comes from one of three sources, in priority order: explicit
        // comma-separated keys, the plan's Tests whose status name is among the selected statuses,
        // or all of the plan's Tests. The last two are sorted by key and exclude archived issues.
        if(Objects.nonNull(testKeysRequest) && !testKeysRequest.isEmpty()){
            listTests = Lists.newArrayList(testKeysRequest.split(","));
        }
        else if(Objects.nonNull(selectedStatuses) && !selectedStatuses.isEmpty()){

            // Statuses are compared by name against the comma-separated selectedStatus values,
            // using the status each Test has in the plan for the given environment.
            final TestEnvironment testEnv = TestEnvironment.fromState(environmentState);
            final List<String> statusesIds = Lists.newArrayList(selectedStatuses.split(","));
            List<Long> listTestIds = issueLinkManager.getOutwardIssueIdLinks(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST);
            sortHelper.sortByKey(listTestIds, testplan);

            listTests = listTestIds
                    .stream()
                    .map(issueManager::getIssueObject)
                    .filter(Objects::nonNull)
                    .filter(archivableEntityFilter::isNotArchived)
                    .map(test -> {
                        String statusName = testStatusHelper.getStatusInTestPlan(testPlan, test, testEnv).getName();
                        if(statusesIds.contains(statusName)){
                            return test.getKey();
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .collect(toList());
        }
        else{
            List<Long> listTestIds = issueLinkManager.getOutwardIssueIdLinks(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST);
            sortHelper.sortByKey(listTestIds, testplan);

            listTests = listTestIds
                    .stream()
                    .map(issueManager::getIssueObject)
                    .filter(Objects::nonNull)
                    .filter(archivableEntityFilter::isNotArchived)
                    .map(Issue::getKey)
                    .collect(toList());
        }
        // The suggested assignee is the assignee id that appears most often among the listed
        // Tests. Because the comparison is strict, a tie keeps the one that reached the count
        // first: assignees a, b, b give b, and a, b give a. Tests without an assignee are not
        // counted.
        for(String testKey : listTests){
            final Issue test = issueManager.getIssueObject(testKey);

            if (Objects.nonNull(test) && Objects.nonNull(test.getAssigneeId())) {
                Integer count = testExecutorMap.get(test.getAssigneeId());
                if (Objects.nonNull(count)) {
                    count = count + 1;
                    testExecutorMap.put(test.getAssigneeId(), count);
                } else {
                    count = 1;
                    testExecutorMap.put(test.getAssigneeId(), count);
                }
                if (count > suggestedAssigneeCount){
                    suggestedAssigneeCount = count;
                    suggestedAssignee = test.getAssigneeId();
                }
            }
        }
        // The environment field id is sent as a string by concatenating it with an empty string.
        final String environmentId = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS).getIdAsLong() + "";

        // Start and end dates are included only when the field exists and the plan has a value,
        // each formatted for the date picker.
        final List<CreateTestExecHelperBean.CustomFieldValue> customFieldsValues = Stream.of(CustomFieldKey.TESTEXEC_START_DATE, CustomFieldKey.TESTEXEC_END_DATE)
                .map(customFieldKey -> getDateValue(testPlan, customFieldKey))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(toList());

        final CreateTestExecHelperBean helperBean = new CreateTestExecHelperBean(projectKey, projectId, suggestedAssignee,
                listTests, suggestedfixVersionsIds, environmentId, customFieldsValues, suggestedSprint, projects);

        return Response.ok(helperBean).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Empty when the field is not configured or the plan has no value; otherwise the field id is
     * paired with the formatted date.
     */
    private Optional<CreateTestExecHelperBean.CustomFieldValue> getDateValue(Issue testPlan, CustomFieldKey customFieldKey) {
        final CustomField customField = CustomFieldUtil.getCustomField(customFieldKey);
        if (customField == null) {
            return Optional.empty();
        }

        final Object dateField = testPlan.getCustomFieldValue(customField);
        if (dateField == null) {
            return Optional.empty();
        }

        return Optional.of(new CreateTestExecHelperBean.CustomFieldValue(customField.getId(), RavenDateFormatter.getInstance().formatDateTimePicker((Date) dateField)));
    }
    
    /**
     * Returns one entry per known Test Run status with how many of the plan's Tests currently have
     * it in the given environment.
     */
    @GET
    @Path("/getAllStatus")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllStatus(@PathParam("testplan") String testPlanKey,
									  @QueryParam("environment") String environmentState) {
    	
    	final Issue testPlan = issueManager.getIssueObject(testPlanKey);
    	if(!issueTypeService.isTestPlan(testPlan)) {
    		LOGGER.error("Test Plan with key {} not found or is not of type Test Plan", testPlanKey);
    		final String msg = i18nHelper.getText("view-issue-testplan-tests-section.testplannotfound", testPlanKey);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
    	}

    	return Response.ok(buildStatusGroups(testPlan, environmentState)).cacheControl(ResponseHelper.noCacheControl).build();
    }


    /**
     * Counts the linked, non-archived Tests by their status name in the plan, then lists every
     * status from getAllStatuses in that order with its count or 0. Three Tests passing and one
     * failing give 3 and 1, and a status no Test has gets 0.
     */
    private List<GroupedStatusBean> buildStatusGroups(@Nonnull final Issue testPlan, @Nullable final String environmentState) {

    	final TestEnvironment testEnv = TestEnvironment.fromState(environmentState);
    	
    	final Map<String, Long> cachedGroups = issueLinkManager.getOutwardIssueLinkObjects(testPlan, RavenIssueLinkType.TESTPLAN_TEST)
														    	.stream()
														    	.map(link -> issueManager.getIssueObject(link.getTargetIssue()))
																.filter(archivableEntityFilter::isNotArchived)
														    	.filter(Objects::nonNull)
														    	.map(test -> testStatusHelper.getStatusInTestPlan(testPlan, test, testEnv).getName())
														    	.collect(groupingBy(Function.identity(), counting()));
    	
    	return testStatusManager.getAllStatuses().stream()
    								.map((TestRunStatus s) -> new GroupedStatusBean(s.getName(), 
																	    s.getColor(), 
																	    s.getDescription(),
																	    cachedGroups.containsKey(s.getName()) ? cachedGroups.get(s.getName()) : 0))
								.collect(Collectors.toList());
    }

    /**
     * Returns the status list from the status manager; the plan key is not read.
     */
    public Response getStatuses(@PathParam("testplan") final String testPlanKey) {
    	return Response.ok(testStatusManager.getStatuses()).cacheControl(ResponseHelper.noCacheControl).build();
    }
    
    /**
     * Retrieves the data to the Test Plan Tab > Test Executions.
     */
    @GET
    @Path("/testexecution")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestExecutions(@PathParam("testplan") final String key) {
        // Checks the license, then validates the key and the plan before building the Test
        // Executions table.
        final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
    	if(key == null) {
            final String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.error.testPlan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
		}

        LOGGER.debug("Retrieving Test Plan test executions");
        

		final MutableIssue testPlan = (MutableIssue) issueManager.getIssueObject(key);

        if (testPlan == null || !issueTypeService.isIssueOfType(testPlan, RavenIssueType.TESTPLAN)) {
			final String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.testplannotfound", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		} 
		
        // Paging and sorting come from the request, with no extra column definitions at this step.
        final DataTableOptions options = applySortOptions(populateDataTableOptions(new DataTableOptions()), new ColumnDefinition[0]);

        final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
        final List<ColumnLayoutItem> items = testExecColumnLayoutManager.getColumnLayout(loggedInUser)
                                                                   .getVisibleColumnLayoutItems();

		// Visible layout columns are numbered from 2, so three visible columns get positions 2, 3
		// and 4. The key column keeps the position declared for it in DataTableColumn.
		final List<ColumnDefinition> columnDefinitions = IntStream
				.range(0, items.size())
				.mapToObj(idx -> new ColumnDefinition(items.get(idx).getId(), idx + 2))
                .collect(Collectors.toList());
        columnDefinitions.add(new ColumnDefinition(DataTableColumn.KEY.getColumn().getId(), DataTableColumn.KEY.getColumn().getPosition()));
        
        // Builds the options and fills the optional search fields...
        final DataTableOptions dataTableOptions = applyColumnOptions(options, columnDefinitions
                .toArray(new ColumnDefinition[columnDefinitions.size()]));

        // Only the exact text "true" in bSsaveEntries stores the page length. Otherwise a stored
        // Test Executions page length, if any, replaces the requested one.
        if (getParameter("bSsaveEntries") != null && "true".equals(getParameter("bSsaveEntries"))) {
            dataTablePreferences.setTestExecutionsPageLength(dataTableOptions.getPositionLength());
        } else {
            final Long iDisplayLength = dataTablePreferences.getTestExecutionsPageLength();
            if (iDisplayLength != null) {
                dataTableOptions.setPositionLength(iDisplayLength.intValue());
            }
        }
		
        final DataWrapperBean wrapper = beanFactory.createTestExecBeans(testPlan, getEcho(), dataTableOptions);
        LOGGER.debug("Test Plan test executions retrieved.");
		return Response.ok(wrapper).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * Unlinks the listed Test Executions from the plan after checking all of them first, so one
     * bad key leaves every link in place.
     */
    @DELETE
    @Path("/testexecution")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTestExecutions(@PathParam("testplan") final String key, @QueryParam("testExecKeys") final List<String> keys) {
    	
        if(key == null || keys == null || keys.size() == 0) {
        	String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.error.testplan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);	
        }
        
        // Every key must be a Test Execution or sub-task Test Execution the user can edit. The
        // first failure of either check answers BAD_REQUEST before the plan is looked at.
        for (final String testExecKey : keys) {
        	final MutableIssue testExec = (MutableIssue) issueManager.getIssueObject(testExecKey);
        	if (!issueTypeService2.isTestExecution(testExec) && !issueTypeService2.isSubTaskTestExecution(testExec)) {
        		String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.bulk.delete.error", testExec);
        		return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        	}
            if (null != testExec && !permissionService.canEdit(testExec)) {
                String msg = i18nHelper.getText("common.error.issue.permission", testExec);
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
            }
        }
        LOGGER.debug("Deleting Test Plan test executions");

		final MutableIssue testPlan = (MutableIssue) issueManager.getIssueObject(key);

        if (!issueTypeService2.isTestPlan(testPlan)) {
			final String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.testplannotfound", key);
			LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
		}

        if (!permissionService.canEdit(testPlan)) {
            final String msg = i18nHelper.getText(noPermissionKey);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

		if (!permissionService.hasIssuePermission(testPlan)) {
			final String msg = i18nHelper.getText("common.error.issue.permission", key);
            LOGGER.error(msg);
			return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
		}

        // The links are archived rather than deleted; see removeTestExecutions.
        removeTestExecutions(testPlan, keys);
        LOGGER.debug("Test Plan test executions deleted.");

        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }
    
    
    /**
     * When query is non-blank, searches issues through the inherited queryIssues and ignores the
     * plan. Otherwise it returns the Test Sets that contain the plan's Tests.
     */
    @GET
	@Path("/testset/query")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response queryTestSets(@PathParam("testplan") final String testPlanKey, 
    									  @QueryParam("query") final String query,
    									  @QueryParam("showSubTasks") final boolean showSubTasks,
    									  @QueryParam("jql") final String jql) {
    	try {
			if (isNotBlank(query)) {
	
				return queryIssues(queryIssuesManager, query, showSubTasks, jql);
	        }
			
			if (isBlank(testPlanKey)) {
				final String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.error.testplan-required");
	            LOGGER.error(msg);
	            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
			}
			
			final MutableIssue testPlan = (MutableIssue) issueManager.getIssueObject(testPlanKey);

			if (testPlan == null || !issueTypeService.isIssueOfType(testPlan, RavenIssueType.TESTPLAN)) {
				final String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.testplannotfound", testPlanKey);
				LOGGER.error(msg);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
			} 
			
			// Any exception on either path is turned into INTERNAL_SERVER_ERROR with a generic
			// message, and the exception is logged.
			return Response.ok(getTestSets(testPlan)).cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
		} catch (final Exception e) {
			
			final String msg = i18nHelper.getText("report.message-error");
			LOGGER.error(msg, e);
			return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, msg);
		}
	}
    
    /**
     * For each Test linked to the plan, collects the Test Sets that link to it, keeps each set
     * once, and sorts them by id, newest first. Only the first 20 are returned: sets with ids 5
     * and 9, where 9 holds two of the plan's Tests, give [9, 5]. The parallel stream does not
     * affect the order because sorting comes before the limit.
     */
    private List<TestSetBean> getTestSets(final Issue testPlan) {
    	
    	return issueLinkManager.getOutwardIssueLinks(testPlan, RavenIssueLinkType.TESTPLAN_TEST)
    											   .parallelStream()
				    	    						   .filter(Objects::nonNull)
				    	    						   .map(test -> issueLinkManager.getInwardIssueLinks(test, RavenIssueLinkType.TESTSET_TEST))
				    	    						   .flatMap(Collection::stream)
				    	    						   .distinct()
				    	    						   .sorted(Comparator.comparing(Issue::getId).reversed())
				    	    						   .limit(20L)
				    	    						   .map(TestSetBean::new)
				    	    						   .collect(Collectors.toList());
    }
    
    /**
     * Resolves the keys and keeps only existing execution issues on which the user has issue
     * permission. It then archives their links to the plan, so the executions stay but no longer
     * appear under it.
     */
    private void removeTestExecutions(final Issue testPlan, final Collection<String> testExecKeys) {
        final List<Issue> testExecs = testExecKeys.stream()
                                                  .map(issueManager::getIssueObject)
                                                  .filter(Objects::nonNull)
                                                  .filter(issueTypeService2::isExecutionIssue)
                                                  .filter(permissionService::hasIssuePermission)
                                                  .collect(Collectors.toList());

        issueLinkService.archiveLinks(testPlan, testExecs);
    }
    


    
    /**
     * Returns the plan's execution status bar after refreshing a dynamic plan's Tests, so the
     * counts match its filter.
     */
    @GET
    @Path("/statusBar")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatusBar(@PathParam("testplan") String key) {
        final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
    	if(key == null) {
            String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.error.testPlan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
		}
    	
    	final Issue testPlan  = issueManager.getIssueObject(key);
    	if (!issueTypeService.isTestPlan(testPlan)) {
    			String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.testplannotfound", key);
    			LOGGER.error(msg);
    			return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
    	}
        dynamicTestPlanService.refreshTests(testPlan.getId());
    	final ExecStatusBarBean execStatusBarStats = this.execStatusBeanFactory.createStatusBar(testPlan);
        return Response.ok(execStatusBarStats).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Creates one Test Run in the given execution for each non-archived Test of the plan, unless
     * the execution already has runs.
     */
    @PUT
    @Path("/createtestruns")
    public Response createTestRuns(final @PathParam("testplan") String key,
							  final @QueryParam("testexec") String testExecKey) {
        final Response hasLicense = hasValidLicense();
        if (hasLicense != null) {
            return hasLicense;
        }
        
    	if(key == null) {
            String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.error.testPlan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
		}

        final Issue testPlan = issueManager.getIssueObject(key);

        if (!issueTypeService.isTestPlan(testPlan)) {
            final String msg = i18nHelper.getText("view-issue-testplan-testexecs-section.testplannotfound", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if (!permissionService.hasIssuePermission(testPlan)) {
            final String msg = i18nHelper.getText("common.error.issue.permission", key);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }
                
        if(testExecKey == null) {
            final String msg = i18nHelper.getText("view-issue-testexec-tests-section.error.testexec-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }

        final Issue testExec = issueManager.getIssueObject(testExecKey);

        // An archived execution is rejected before its type is checked. Only the plain Test
        // Execution type passes the type check.
        if(archivableEntityFilter.isArchived(testExec)) {
            final String msg = i18nHelper.getText("raven-archiving.create-test-run-failed-due-to-archived-test-execution", testExecKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
        }
        if (!issueTypeService.isTestExecution(testExec)) {
            final String msg = i18nHelper.getText("view-issue-testplan-tests-section.testexecnotfound", testExecKey);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, msg);
        }

        if (!permissionService.hasIssuePermission(testExec)) {
            final String msg = i18nHelper.getText("common.error.issue.permission", testExecKey);
            LOGGER.error(msg);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, msg);
        }

        // If the execution already has any run, the method answers 200 and creates nothing, so
        // repeating the call does not duplicate runs.
        if(hasTestRuns(testExec.getId())) {
            return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
        }
        
        // The refresh makes a dynamic plan's Test list current before it is read, and sorting by
        // key sets the order in which the runs are created.
        dynamicTestPlanService.refreshTests(testPlan.getId());
		final List<Long> tests = issueLinkManager.getOutwardIssueIdLinks(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST);

		sortHelper.sortByKey(tests, key);

        final List<Issue> testsIssues = issueManager.getIssueObjects(tests);

		testsIssues.stream()
                .filter(archivableEntityFilter::isNotArchived)
				.forEach(test -> {
					// The null is cast to ApplicationUser to choose that overload of
					// createTestRun; no assignee is passed for the new runs.
					testRunManager.createTestRun(testExec, test, (ApplicationUser) null);
				});
		
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();

    }
    
    /**
     * CollectionUtils.isEmpty is true for both null and empty lists, so either result counts as no
     * runs.
     */
    private boolean hasTestRuns(final long id) {
        
        return !CollectionUtils.isEmpty(testRunRepository.getTestRunsByExecution(id));
    }
}
