/*
 * Serves GET /api/testruns and returns test runs as JSON, chosen by a test execution key
 * (optionally narrowed to one test), a test plan key, or a saved filter id. limit and page are
 * first validated into a start/end window, then passed to one finder. An empty result from a
 * finder becomes an error response. Each remaining run becomes a transport bean, optionally
 * carrying the test issue fields named in includeTestFields. The caller must be able to browse the
 * chosen execution or plan, and every finder drops runs whose test issue lies in a project the
 * caller cannot browse.
 */
package com.soldara.raven.rest.api.v2.testrun;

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
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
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
import java.util.Collections;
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
 * This is the target of the legacy root-level testruns redirect.
 */
@Path("/api/")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@ResourceFilters({ExceptionResponseFilter.class, LicenseCheckFilter.class})
public class TestRunsExportResource {

    private static final Logger logger = LoggerFactory.getLogger(TestRunsExportResource.class);

    private final IssueManager issueManager;
    private final TestRunManager testRunManager;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;
    private final TransportBeanFactory transportBeanFactory;
    private final PaginationHelper paginationHelper;
    private final IssueSearcher issueSearcher;
    private final ActiveObjects activeObjects;
    private final PermissionService permissionService;
    private final I18nHelper i18nHelper;
	// Used only on the test plan path, to refresh the plan's tests before its links are read.
	private final DynamicTestPlanService dynamicTestPlanService;

    public TestRunsExportResource(IssueManager issueManager,
    							  TestRunManager testRunManager,
                                  RavenIssueLinkManager issueLinkManager,
                                  RavenIssueTypeService issueTypeService,
                                  TransportBeanFactory transportBeanFactory,
                                  PaginationHelper paginationHelper,
                                  IssueSearcher issueSearcher,
                                  I18nHelper i18nHelper,
                                  ActiveObjects activeObjects,
                                  PermissionService permissionService,
                                  DynamicTestPlanService dynamicTestPlanService) {
        this.issueManager = issueManager;
        this.testRunManager = testRunManager;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
        this.transportBeanFactory = transportBeanFactory;
        this.paginationHelper = paginationHelper;
        this.issueSearcher = issueSearcher;
        this.i18nHelper = i18nHelper;
        this.activeObjects = activeObjects;
        this.permissionService = permissionService;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }

    @GET
    @Path("testruns")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportTestRuns(@QueryParam("testExecKey") String testExecKey,
                                      @QueryParam("testKey") String testKey,
                                      @QueryParam("testPlanKey") String testPlanKey,
                                      @QueryParam("savedFilterId") String savedFilterId,
                                      @QueryParam("includeTestFields") String includeTestFields,
                                      @QueryParam("limit") Integer limit,
                                      @QueryParam("page") Integer page) {

        logger.debug("Started exporting test runs (V2 endpoint) ...");

        ErrorCollection errorCollection = new SimpleErrorCollection();
        // checkLimitAndPage records problems in errorCollection instead of throwing. If any are
        // recorded, all messages are joined by newlines into one 400 response before any lookup
        // happens.
        Pair<Integer, Integer> limitAndPageCheck = paginationHelper.checkLimitAndPage(limit, page, errorCollection);
        if (errorCollection.hasAnyErrors()) {
            String message = Joiner.on("\n").join(errorCollection.getErrorMessages());
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, new ErrorMessageBean(message).toJson());
        }

        Integer start = limitAndPageCheck.getLeft();
        Integer end = limitAndPageCheck.getRight();

        // The finders turn this window into an offset and, where a count is expected, endAt -
        // startAt.
        Integer startAt = paginationHelper.getStartAt(start, end);
        Integer endAt = paginationHelper.getEndAt(start, end);

        Optional<List<TestRun>> runs;
        try {
            // Precedence is testExecKey, then testPlanKey, then savedFilterId. testKey is read
            // only on the execution path, and extra selectors are ignored without error.
            if (testExecKey != null) {
                // The browse check runs before the type check, so an unknown key and an
                // unbrowsable key both get the same browse-permission 400.
                if (canBrowseIssueKey(testExecKey)) {
                    runs = findTestRunsForTestExecution(testExecKey, testKey, startAt, endAt);
                    // Empty here means the key is not a Test Execution, testKey is not a Test, or
                    // the test is not in that execution.
                    if (!runs.isPresent()) {
                        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                                new ErrorMessageBean(i18nHelper.getText("import-export-resource.errors.invalid-key", testExecKey, testKey)).toJson());
                    }
                } else {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                        new ErrorMessageBean(i18nHelper.getText("export-execution-results.error.browse-permission")).toJson());
                }
            } else if (testPlanKey != null) {
                if (canBrowseIssueKey(testPlanKey)) {
                    runs = findTestRunsForTestPlan(testPlanKey, startAt, endAt);
                    // Empty here means the issue behind the key is not a Test Plan.
                    if (!runs.isPresent()) {
                        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                                i18nHelper.getText("import-export-resource.errors.test-plan-key-error", testPlanKey));
                    }
                } else {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                        new ErrorMessageBean(i18nHelper.getText("export-execution-results.error.browse-permission")).toJson());
                }
            } else if (savedFilterId != null) {
                // No browse check on the executions happens here. The search runs as the logged-in
                // user, so the user's own visibility applies; runs of unbrowsable tests are dropped.
                runs = findTestRunsBySavedFilter(savedFilterId, startAt, endAt);
                if (!runs.isPresent()) {
                    // On this path, empty only comes from a SearchException, so it is reported as
                    // 500 rather than 400.
                    return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                            new ErrorMessageBean(i18nHelper.getText("import-export-resource.errors.search-failed", savedFilterId)).toJson());
                }
            } else {
                // Reached when none of the three selectors was given.
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    new ErrorMessageBean(i18nHelper.getText("import-export-resource.errors.key-or-filter-required")).toJson());
            }
        } catch (LinkException linkException) {
            // A LinkException from any finder is mapped to the max-results message, which shows
            // the helper's configured limit.
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                new ErrorMessageBean(i18nHelper.getText("common.error.max-result-exceeded", paginationHelper.getMaxResults())).toJson());
        }

        // Safe to unwrap, because every branch that leaves runs empty has already returned.
        List<TestRun> testRuns = runs.get();

        // No matching runs gives 200 with an empty JSON array, not an error.
        if (CollectionUtils.isEmpty(testRuns)) {
            logger.debug("There are no issues that match the selected filters: ");
            return Response
                .ok(Collections.emptyList())
                .cacheControl(ResponseHelper.noCacheControl)
                .build();

        } else {
            logger.debug("Found {} testruns", testRuns.size());

            List<Object> transportObjList = new ArrayList<>();

            if (includeTestFields != null) {
                // Keyed by TestRun in a HashMap, so output order follows map iteration rather than
                // testRuns order, and runs that are equal under TestRun.equals collapse into one
                // entry.
                Map<TestRun, Issue> testsInfo = Maps.newHashMap();
                testRuns.forEach(testRun -> testsInfo.put(testRun, issueManager.getIssueObject(testRun.getTestIssueId())));

                // The field list is split on commas without trimming, so "summary, labels" yields
                // " labels" with a leading space.
                List<String> fields = Arrays.asList(includeTestFields.split(","));
                for (Map.Entry<TestRun, Issue> test : testsInfo.entrySet()) {
                    transportObjList.add(transportBeanFactory.createTestRunCustomTestV2Bean(test.getKey(), test.getValue(), fields));
                }

                logger.debug("Finished exporting testruns with issue fields");

                return Response.ok(transportObjList)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();
            } else {
                // Without field selection, the issue and field list are passed as null and the
                // order of testRuns is kept.
                testRuns.forEach(testRun -> transportObjList.add(transportBeanFactory.createTestRunCustomTestV2Bean(testRun, null, null)));
                logger.debug("Finished exporting testruns");

                return Response.ok(transportObjList)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build();
            }
        }
    }

    // An unknown key resolves to a null issue and therefore to false.
    private boolean canBrowseIssueKey(final String issueKey) {
        final Issue issue = issueManager.getIssueObject(issueKey);
        return hasBrowsePermission(issue);
    }

    private boolean canBrowseIssue(final Issue issue) {
        return hasBrowsePermission(issue);
    }

    // False for a null issue or a null project; otherwise permissionService decides for the
    // issue's project.
    private boolean hasBrowsePermission(@Nullable final Issue issue) {
        return Optional.ofNullable(issue).map(Issue::getProjectObject).map(permissionService::canBrowseProject).orElse(false);
    }

    // ANDs the Test Execution issue type with the saved filter, so sub-task executions inside the
    // filter are not matched.
    private JqlClauseBuilder buildTestExecutionSavedFilterClause(final String savedFilterId) {
        final JqlClauseBuilder jqlBuilder = JqlQueryBuilder.newBuilder().where().defaultAnd();
        jqlBuilder.issueType(
                issueTypeService.getIssueType(com.soldara.raven.issuetype.RavenIssueType.TESTEXECUTION).getId()
        );
        return jqlBuilder.savedFilter(savedFilterId);
    }

    // Both Test Execution and sub-task Test Execution types count; null never does.
    private boolean isTestExecution(final Issue issue) {
        return issue != null &&
                (issueTypeService.isIssueOfType(issue, com.soldara.raven.issuetype.RavenIssueType.TESTEXECUTION) || issueTypeService.isIssueOfType(issue, com.soldara.raven.issuetype.RavenIssueType.SUBTASKTESTEXECUTION));
    }

    // Empty only when the key is not a Test Plan. A plan with no browsable runs yields an empty
    // list instead.
    private Optional<List<TestRun>> findTestRunsForTestPlan(final String testPlanKey, @Nullable Integer startAt, @Nullable Integer endAt) throws LinkException {
        final Issue testPlanIssue = issueManager.getIssueObject(testPlanKey);
        if (testPlanIssue != null && issueTypeService.isIssueOfType(testPlanIssue, com.soldara.raven.issuetype.RavenIssueType.TESTPLAN)) {
        	
            Long testPlanId = testPlanIssue.getId();

            // Runs before the link query, so the links read afterwards include whatever
            // refreshTests changed.
            dynamicTestPlanService.refreshTests(testPlanId);
            
            // The fourth argument is a count, not an end index: startAt 20 and endAt 30 ask for 10
            // links starting at 20, and a null endAt is passed through as null.
            List<Long> testIssues = issueLinkManager.getOutwardIssueLinkObjects(testPlanIssue, RavenIssueLinkType.TESTPLAN_TEST, startAt, endAt == null ? null : endAt - startAt, true).stream()
                .map(RavenIssueLink::getTargetIssue)
                .collect(Collectors.toList());
            
            // The HashSet collapses duplicate test issues before the runs are collected.
            Set<Issue> inputIssues = new HashSet<>(issueManager.getIssueObjects(testIssues));
            long testPlanIssueId = issueManager.getIssueObject(testPlanKey).getId();
            
            
            // Each run is kept only if the caller can browse its issue's project.
            List<TestRun> runs = MutualTestPlansUtil.getTestRuns(activeObjects, issueManager, testRunManager, inputIssues, testPlanIssueId).stream()
            		.filter(t -> canBrowseIssue(t.getIssue()))
            		.map(TestRunAdapter::toTestRun)
            		.collect(Collectors.toList());

            return Optional.of(runs);
        } else {
            return Optional.empty();
        }
    }

    // Returns empty when testExecKey is not a (sub-task) Test Execution, when testKey is given but
    // is not a Test, or when that test has no run in the execution. With testKey, the paging
    // window is ignored and at most one run comes back.
    private Optional<List<TestRun>> findTestRunsForTestExecution(final String testExecKey, final String testKey, @Nullable Integer start, @Nullable Integer end) throws LinkException {
        final MutableIssue testExecution = issueManager.getIssueObject(testExecKey);
        if (isTestExecution(testExecution)) {
            List<TestRun> testRunsList;
            if (testKey != null) {
                final MutableIssue test = issueManager.getIssueObject(testKey);
                if (test == null || !issueTypeService.isIssueOfType(test, com.soldara.raven.issuetype.RavenIssueType.TEST)) {
                    logger.debug("Provided testkey {} is not a valid Test key", testKey);
                    return Optional.empty();
                }
                
                // The single result is wrapped in a one-element list; if findTestRun returns null,
                // the null element is caught by the check below.
                testRunsList = Lists.newArrayList(testRunManager.findTestRun(testExecution, test));
            } else {
            	// Here the count comes before the offset: start 0 and end 50 ask for 50 runs
            	// starting at 0.
            	testRunsList = testRunManager.getTestRunsForExecutionPage(testExecution, end == null ? null : end - start, start, true);
            }
            // Applies only on the testKey path, where the list has exactly one element, so get(0)
            // is in range.
            if (testKey != null && testRunsList.get(0) == null) {
                logger.debug("Test {} is not tested by Test Execution {}", testKey, testExecKey);
                return Optional.empty();
            }
            // Each run is kept only if the caller can browse the project of its test issue.
            return Optional.of(testRunsList.stream()
                .filter(t -> canBrowseIssue(issueManager.getIssueObject(t.getTestIssueId())))
                .collect(Collectors.toList()));
        } else {
            logger.debug("Provided Test execution Key {} is not a valid Test Execution Key", testExecKey);
            return Optional.empty();
        }
    }

    // Paging applies to the combined runs of all executions the search matched, not to the
    // executions themselves.
    private Optional<List<TestRun>> findTestRunsBySavedFilter(final String savedFilterId, @Nullable Integer start, @Nullable Integer end) throws LinkException {
        JqlClauseBuilder clauseBuilder = buildTestExecutionSavedFilterClause(savedFilterId);
        try {
            List<Issue> init = issueSearcher.searchIssues(
                    clauseBuilder.buildQuery(),
                    UserUtil.getLoggedInUser(),
                    PagerFilter.getUnlimitedFilter());
            // The count comes before the offset, as in the execution finder. distinct removes
            // repeated runs before the browse filter drops unbrowsable ones.
            List<TestRun> testRuns = testRunManager.getTestRunsForExecutions(init, end == null ? null : end - start, start, true)
                .stream()
                .distinct()
                .filter(t -> canBrowseIssue(issueManager.getIssueObject(t.getTestIssueId())))
                .collect(Collectors.toList());

            return Optional.of(testRuns);
        } catch (SearchException e) {
            logger.error("Failed to search issues for savedFilterId = '{}'", savedFilterId, e);
            return Optional.empty();
        }
    }


}
