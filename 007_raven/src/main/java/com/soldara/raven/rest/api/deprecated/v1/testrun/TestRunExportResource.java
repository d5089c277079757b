/*
 * Exports test runs over REST as JSON V1 transport beans, chosen by a test execution key
 * (optionally narrowed to one test), a test plan key or a saved filter id, checked in that order.
 * Each request passes a license check, then limit and page validation and resolution, then a
 * browse check for key-based sources, before one private helper fetches the runs. The helpers
 * return an empty Optional for an invalid key or a failed search, which the endpoint maps to an
 * error response, and a LinkException from any of them becomes a max-results error. The fetched
 * runs are then turned into beans, optionally with fields of each run's test issue.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrun;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.PaginationHelper;
import com.soldara.raven.util.MutualTestPlansUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Testrun export resource class
 */
@Path("/")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class TestRunExportResource extends LicenseCheckedResource {

    private static final Logger logger = LoggerFactory.getLogger(TestRunExportResource.class);

    private final IssueManager issueManager;
    private final TestRunManager testRunManager;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;
    // Holds the injected TransportBeanFactory under this name; every exported run is turned into a
    // V1 transport bean through it.
    private final TransportBeanFactory ravenExporterResourceHelper;
    private final PaginationHelper paginationHelper;
    private final IssueSearcher issueSearcher;
    private final ActiveObjects activeObjects;
    private final PermissionService permissionService;
    private final I18nHelper i18nHelper;


    /**
     * Constructor
     *
     * @param licenseService       licenseService
     * @param issueManager         issueManager
     * @param testRunManager       testRunManager
     * @param issueLinkManager     issueLinkManager
     * @param issueTypeService     issueTypeService
     * @param transportBeanFactory transportBeanFactory
     * @param paginationHelper     paginationHelper
     * @param issueSearcher        issueSearcher
     * @param activeObjects        the AO
     * @param i18nHelper           i18NHelper
     * @param permissionService    permissionService
     */
    public TestRunExportResource(LicenseService licenseService, IssueManager issueManager,
                                 TestRunManager testRunManager, RavenIssueLinkManager issueLinkManager,
                                 RavenIssueTypeService issueTypeService, TransportBeanFactory transportBeanFactory, PaginationHelper paginationHelper,
                                 IssueSearcher issueSearcher, ActiveObjects activeObjects, I18nHelper i18nHelper, PermissionService permissionService) {
        // The license service goes to the base class, whose licenseErrorOrNull check guards the
        // export endpoint below.
        super(licenseService);
        this.issueManager = issueManager;
        this.testRunManager = testRunManager;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
        this.ravenExporterResourceHelper = transportBeanFactory;
        this.paginationHelper = paginationHelper;
        this.issueSearcher = issueSearcher;
        this.activeObjects = activeObjects;
        this.i18nHelper = i18nHelper;
        this.permissionService = permissionService;
    }

    /**
     * exportExecutionResult (REST)
     *
     * @param testExecKey TestExecution Key
     * @param testKey     Test Key
     * @param limit       Amount of results
     * @param page        Page to begin on
     * @return Response
     */
    @GET
    @Path("execution/result")
    @Produces({MediaType.APPLICATION_JSON})
    public Response exportExecutionResult(@QueryParam("testExecKey") String testExecKey,
                                          @QueryParam("testKey") String testKey,
                                          @QueryParam("limit") Integer limit,
                                          @QueryParam("page") Integer page) {
        // Passes null for plan key, filter id and test fields, so only the execution branch or the
        // no-parameters error of exportTestRuns can apply, and no test issue fields are added.
        return exportTestRuns(testExecKey, testKey, null, null, null, limit, page);
    }

    /**
     * testRuns
     *
     * @param testExecKey       TestExecution Key
     * @param testKey           Test Key
     * @param testPlanKey       TestPlan Key
     * @param savedFilterId     Saved filter id
     * @param includeTestFields Comma separated test fields to include
     * @param limit             Amount of results
     * @param page              Page to begin on
     * @return Response
     */
    @GET
    @Path("testruns")
    @Produces({MediaType.APPLICATION_JSON})
    public Response exportTestRuns(@QueryParam("testExecKey") String testExecKey, @QueryParam("testKey") String testKey,
                                   @QueryParam("testPlanKey") String testPlanKey, @QueryParam("savedFilterId") String savedFilterId,
                                   @QueryParam("includeTestFields") String includeTestFields,
                                   @QueryParam("limit") Integer limit,
                                   @QueryParam("page") Integer page) {
        logger.debug("Started exporting test runs...");

        // Runs before any parameter handling, so an invalid license wins even over malformed
        // pagination values.
        Response licenseResponse = licenseErrorOrNull(MediaType.APPLICATION_JSON_TYPE);
        if (licenseResponse != null) {
            logger.debug("Invalid license.");
            return licenseResponse;
        }

        ErrorCollection errors = new SimpleErrorCollection();
        // The validator fills errors instead of throwing; all its messages are joined with
        // newlines into one 400 response, and only when none were recorded is the returned pair
        // read.
        Pair<Integer, Integer> pair = paginationHelper.validate(limit, page, errors);
        if (errors.hasAnyErrors()) {
            String baseMessage = Joiner.on("\n").join(errors.getErrorMessages());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, baseMessage);
        }
        Integer validLimit = pair.getLeft();
        Integer validPage = pair.getRight();

        // Both resolved values are computed from the validated pair together, and only these
        // resolved values reach the fetch helpers.
        Integer resolvedLimit = paginationHelper.resolveLimit(validLimit, validPage);
        Integer resolvedPage = paginationHelper.resolvePage(validLimit, validPage);
        Optional<List<TestRun>> testRunsResult;
        try {
            // Sources are exclusive and ordered: with both testExecKey and testPlanKey given, the
            // plan key is ignored, and savedFilterId is used only when neither key is present.
            if (testExecKey != null) {
                // A key that matches no issue also fails here, because isIssueProjectEnabled
                // returns false for null, so an unknown key gets the browse-permission message
                // rather than the invalid-key one.
                if (!canBrowseIssueByKey(testExecKey)) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("export-execution-results.error.browse-permission"));
                }
                testRunsResult = getTestRunsForExecution(testExecKey, testKey, resolvedLimit, resolvedPage);
                // Empty means the execution key is not a Test Execution, or testKey is not a Test
                // or has no run in that execution; the message is filled with both keys.
                if (!testRunsResult.isPresent()) { //couldn't find any result
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("import-export-resource.errors.invalid-key", testExecKey, testKey));
                }
            } else if (testPlanKey != null) {
                if (!canBrowseIssueByKey(testPlanKey)) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("export-execution-results.error.browse-permission"));
                }
                testRunsResult = getTestRunsForTestPlan(testPlanKey, resolvedLimit, resolvedPage);
                if (!testRunsResult.isPresent()) { //couldn't find any result
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("import-export-resource.errors.test-plan-key-error", testPlanKey));
                }
            } else if (savedFilterId != null) {
                // This branch makes no browse check of its own; an empty result only comes from a
                // failed search, so it maps to 500 instead of 400.
                testRunsResult = getTestRunsForSavedFilter(savedFilterId, resolvedLimit, resolvedPage);
                if (!testRunsResult.isPresent()) { //couldn't find any results
                    return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, i18nHelper.getText("import-export-resource.errors.search-failed", savedFilterId));
                }
            } else { //no params provided
                String baseMessage = i18nHelper.getText("import-export-resource.errors.key-or-filter-required");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, baseMessage);
            }
        } catch (LinkException exception) {
            // Any LinkException from the three helpers lands here and is reported with the
            // configured maximum result count.
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("common.error.max-result-exceeded", paginationHelper.getMaxResults()));
        }

        // Safe to unwrap: every branch that leaves the Optional empty, or leaves it unassigned,
        // has already returned.
        List<TestRun> testRuns = testRunsResult.get();

        // An empty list still answers 200, with a localized text body instead of an empty JSON
        // array.
        if (CollectionUtils.isEmpty(testRuns)) {
            logger.debug("There are no issues that match the selected filters: ");
            return Response.ok(i18nHelper.getText("import-export-resource.export-executions.no-results")).cacheControl(ResponseHelper.noCacheControl).build();
        }

        logger.debug("Found {} testruns", testRuns.size());
        List<Object> transportTestRuns = new ArrayList<>();

        if (includeTestFields != null) {
            // Keyed by TestRun in a HashMap, so output follows hash iteration order rather than
            // fetch order, and runs that are equal collapse into one entry.
            Map<TestRun, Issue> issues = Maps.newHashMap();
            testRuns.forEach(run -> issues.put(run, issueManager.getIssueObject(run.getTestIssueId())));
            // Split on commas as given with no trimming, so "summary, labels" yields " labels"
            // with a leading space.
            List<String> fields = Arrays.asList(includeTestFields.split(","));
            for (Map.Entry<TestRun, Issue> entry : issues.entrySet()) {
                transportTestRuns.add(ravenExporterResourceHelper.createTestRunCustomTestV1Bean(entry.getKey(), entry.getValue(), fields));
            }
            logger.debug("Finished exporting testruns with issue fields");
            return Response.ok(transportTestRuns).cacheControl(ResponseHelper.noCacheControl).build();

        }

        // Without requested fields, each run is converted with a null issue and null field list,
        // keeping the fetched order.
        testRuns.forEach(run -> transportTestRuns.add(ravenExporterResourceHelper.createTestRunCustomTestV1Bean(run, null, null)));

        logger.debug("Finished exporting testruns");
        return Response.ok(transportTestRuns).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Used for both execution and plan keys; loads the issue and delegates to the project browse
    // check.
    private boolean canBrowseIssueByKey(String testKey) {
        return isIssueProjectEnabled(issueManager.getIssueObject(testKey));
    }

    private boolean canBrowseIssue(Issue issue) {
        return isIssueProjectEnabled(issue);
    }

    // False when the issue is null or has no project; otherwise the answer of
    // permissionService.canBrowseProject.
    private boolean isIssueProjectEnabled(@Nullable Issue issue) {
        return Optional.ofNullable(issue).map(Issue::getProjectObject).map(permissionService::canBrowseProject).orElse(Boolean.FALSE);
    }

    // defaultAnd joins the clauses, giving issue type = Test Execution AND the saved filter;
    // unlike isTestExecution, the sub-task execution type is not part of this query.
    private JqlClauseBuilder buildSavedFilterClause(String savedFilterId) {
        JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where().defaultAnd();
        builder.issueType(issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId());
        return builder.savedFilter(savedFilterId);
    }

    // Accepts both the standard and the sub-task Test Execution types; null gives false.
    private boolean isTestExecution(Issue issue) {
        return issue != null && (issueTypeService.isIssueOfType(issue, RavenIssueType.TESTEXECUTION) ||
                issueTypeService.isIssueOfType(issue, RavenIssueType.SUBTASKTESTEXECUTION));
    }

    // Pagination applies to the plan's outward TESTPLAN_TEST links, not to the runs, so one page
    // of tests can yield any number of runs.
    private Optional<List<TestRun>> getTestRunsForTestPlan(String testPlanKey, @Nullable Integer limit, @Nullable Integer page) throws LinkException {
        MutableIssue testPlan = issueManager.getIssueObject(testPlanKey);
        // Empty Optional for an unknown key or a non-plan issue; the caller reports it with the
        // test-plan-key error.
        if (testPlan == null || !issueTypeService.isIssueOfType(testPlan, RavenIssueType.TESTPLAN)) {
            return Optional.empty();
        }
        //First, get the tests linked to the test plan
        List<Long> tests = issueLinkManager.getOutwardIssueLinkObjects(testPlan, RavenIssueLinkType.TESTPLAN_TEST, paginationHelper.getStartAt(limit, page), limit, true).stream().map(RavenIssueLink::getTargetIssue).collect(Collectors.toList());
        // The set drops tests linked more than once to the plan, and the order of the links is not
        // kept.
        Set<Issue> testIssues = new HashSet<>(issueManager.getIssueObjects(tests)); //remove duplicates
        // The plan's id scopes the run lookup to this plan; the runs are then kept only when their
        // issue's project is browsable.
        long issueId = issueManager.getIssueObject(testPlanKey).getId();
        //Then, get the test runs of those tests for the test plan, keeping only browsable ones
        return Optional.of(MutualTestPlansUtil.getTestRuns(activeObjects, issueManager, testRunManager, testIssues, issueId).stream().filter(testRunAdapter -> canBrowseIssue(testRunAdapter.getIssue())).map(TestRunAdapter::getTestRun).collect(Collectors.toList()));
    }

    // Returns one run for a given test, or a page of the execution's runs otherwise; an empty
    // Optional signals any invalid key combination.
    private Optional<List<TestRun>> getTestRunsForExecution(String executionKey, String testKey, @Nullable Integer limit, @Nullable Integer page) throws LinkException {
        MutableIssue execution = issueManager.getIssueObject(executionKey);

        // Test Execution Key provided is invalid
        if (!isTestExecution(execution)) {
            logger.debug("Provided Test execution Key {} is not a valid Test Execution Key", executionKey);
            return Optional.empty();
        }
        List<TestRun> testRunList;
        // With a test key, limit and page are not used: at most a single run is returned.
        if (testKey != null) { // Get testRun only for the specific test from the testExecution
            MutableIssue test = issueManager.getIssueObject(testKey);

            // Test Key is invalid
            if (test == null || !issueTypeService.isIssueOfType(test, RavenIssueType.TEST)) {
                logger.debug("Provided testkey {} is not a valid Test key", testKey);
                return Optional.empty();
            }
            // findTestRun's result is wrapped as the list's single element, null included; the
            // following get(0) null check turns a test with no run in this execution into an empty
            // Optional.
            testRunList = Lists.newArrayList(testRunManager.findTestRun(execution, test));

        } else {
            // Here the page is applied to the execution's own runs, with limit passed before the
            // start offset.
            testRunList = testRunManager.getTestRunsForExecutionPage(execution, limit, paginationHelper.getStartAt(limit, page), true); //get the execution's testRuns
        }

        // Test Key is not tested by the Test Execution
        if (testKey != null && testRunList.get(0) == null) {
            logger.debug("Test {} is not tested by Test Execution {}", testKey, executionKey);
            return Optional.empty();
        }

        return Optional.of(testRunList);
    }

    // All executions matching the filter are searched first; pagination then applies to the
    // combined run list through getTestRunsForExecutions.
    private Optional<List<TestRun>> getTestRunsForSavedFilter(String savedFilterId, @Nullable Integer limit, @Nullable Integer page) throws LinkException {
        JqlClauseBuilder clauseBuilder = buildSavedFilterClause(savedFilterId);

        try {
            // Execute search without limits
            List<Issue> executions = issueSearcher.searchIssues(clauseBuilder.buildQuery(), UserUtil.getLoggedInUser(), PagerFilter.getUnlimitedFilter());

            //Convert to a list of testRuns, collecting the paginated testExecutions testRuns for each Issue
            return Optional.of(testRunManager.getTestRunsForExecutions(executions, limit, paginationHelper.getStartAt(limit, page), true).stream().
                    distinct().collect(Collectors.toList()));
        } catch (SearchException e) {
            // The failure is logged with the filter id and mapped to an empty Optional, which the
            // caller turns into a 500 response.
            logger.error("Failed to search issues for savedFilterId = '{}'", savedFilterId, e);
            return Optional.empty(); //no results found
        }
    }
}
