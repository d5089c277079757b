/*
 * Implements the testPlanTests JQL function, which returns the ids of tests linked to test plans
 * and can narrow them to tests whose runs have given statuses, optionally in a named environment.
 * The first argument names either a single test plan issue or a saved filter whose test plan
 * results are used. validate and getValues both resolve it through ArgumentHelper and try the
 * issue first. Both paths reach filterByStatus, which collects the plans' outward TESTPLAN_TEST
 * links and, when statuses are given, searches runs in chunks and keeps only tests that are still
 * linked. init must run before validate or getValues, because both read their messages from the
 * stored module descriptor.
 */
package com.soldara.raven.jqlfunc;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Iterables;
import com.soldara.raven.customfield.TestRunStatusJQLSearcher;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.jqlfunc.helper.ArgumentHelper;
import com.soldara.raven.jqlfunc.helper.TestRunStatusHelper;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueSearchService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.JQLUtils;
import com.soldara.raven.util.OperationResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanTestFunction implements JqlFunction {
    private static final Logger LOG = LoggerFactory.getLogger(TestPlanTestFunction.class);
    public static final String FUNC_NAME = "testPlanTests";
    /**
     * Largest number of test plan ids sent to one status search. filterByStatus splits bigger
     * sets, so 2500 plans become searches of 1000, 1000 and 500.
     */
    private static final int MAX_PARTITION_SIZE = 1000;
    private static final int MIN_ARG_COUNT = 1;
    private static final int MAX_ARG_COUNT = 3;
    private static final int FIRST_ARG_INDEX = 0;
    private static final int SECOND_ARG_INDEX = 1;
    private static final int THIRD_ARG_INDEX = 2;

    /**
     * Set by init and read for i18n text in validate and getValues. It is volatile so that a
     * descriptor set on one thread is visible to queries on other threads.
     */
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunStatusJQLSearcher testRunStatusSearcher;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final RavenIssueSearchService issueSearchService;
    private final ArgumentHelper argumentHelper;
    private final DynamicTestPlanService dynamicTestPlanService;
    private final TestRunStatusHelper testRunStatusHelper;

    public TestPlanTestFunction(IssueManager issueManager,
                                RavenIssueTypeService issueTypeService,
                                RavenIssueLinkManager issueLinkManager,
                                TestRunStatusJQLSearcher testRunStatusSearcher,
                                TestExecutionScopeFactory testExecutionScopeFactory,
                                RavenIssueSearchService issueSearchService,
                                ArgumentHelper argumentHelper,
                                DynamicTestPlanService dynamicTestPlanService,
                                TestRunStatusHelper testRunStatusHelper) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.testRunStatusSearcher = testRunStatusSearcher;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.issueSearchService = issueSearchService;
        this.argumentHelper = argumentHelper;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.testRunStatusHelper = testRunStatusHelper;
    }

    @Override
    public void init(@NotNull JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    @Override
    public boolean isList() {
        return true;
    }

    /**
     * CollectionUtils.size counts a null list as 0, so null args fail this check the same way an
     * empty list does. Lists of 1 to 3 arguments pass.
     */
    private boolean isValidArgCount(List<String> args) {
        int argsCount = CollectionUtils.size(args);
        return argsCount >= MIN_ARG_COUNT && argsCount <= MAX_ARG_COUNT;
    }

    @Override
    @NotNull
    public MessageSet validate(ApplicationUser user,
                               @NotNull FunctionOperand operand,
                               @NotNull TerminalClause terminalClause) {
        List<String> arguments = operand.getArgs();
        if (!isValidArgCount(arguments)) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean().getText("jqlfunc.testPlanTests.bad-num-arguments"));
        }

        final String testPlanString = arguments.get(FIRST_ARG_INDEX);
        // The argument is tried as a test plan issue first. Because of short-circuiting, the saved
        // filter lookup only runs when no test plan matches.
        Optional<Issue> testPlanOptional = findTestPlan(testPlanString);
        if (!testPlanOptional.isPresent() && !argumentHelper.findSavedFilter(testPlanString).isPresent()) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean()
                    .getText("jqlfunc.testPlanTests.plan.invalid.first-argument"));
        }

        // When a plan is found but isFilterAccessible returns false, the query is refused. When no
        // plan is found this value is false, but the check below also requires a present plan, so
        // saved filters skip it.
        boolean hasPrivateFilter = testPlanOptional
                .map((Function<Issue, Boolean>) dynamicTestPlanService::isFilterAccessible)
                .orElse(false);
        if (testPlanOptional.isPresent() && !hasPrivateFilter) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean()
                                                   .getText("jqlfunc.testPlanTests.plan.saved-filter.no-permissions"));
        }

        // With only the plan argument there are no statuses to check.
        if (arguments.size() == MIN_ARG_COUNT) {
            return JQLUtils.successMessage();
        }

        String statusArg = arguments.get(SECOND_ARG_INDEX);
        // A second argument that parses to no statuses is reported as invalid.
        if (CollectionUtils.isEmpty(testRunStatusHelper.parseStatuses(statusArg))) {
            return JQLUtils.createError(moduleDescriptor.getI18nBean()
                    .getText("jqlfunc.testPlanTests.status-param.invalid"));
        }
        return JQLUtils.successMessage();
    }

    private Optional<Issue> findTestPlan(String testPlanString) {
        return argumentHelper.findIssue(testPlanString, RavenIssueType.TESTPLAN);
    }

    @Override
    @NotNull
    public List<QueryLiteral> getValues(@NotNull QueryCreationContext context,
                                        @NotNull FunctionOperand operand,
                                        @NotNull TerminalClause terminalClause) {
        final List<String> args = operand.getArgs();
        // With no arguments there is no plan to resolve, so no issues match.
        if (args.isEmpty()) {
            return Collections.emptyList();
        }

        Optional<Issue> testPlan = findTestPlan(args.get(FIRST_ARG_INDEX));
        Optional<Long> testPlanId = testPlan.map(Issue::getId);
        boolean hasPrivateSavedFilter = testPlan
                .map(dynamicTestPlanService::isFilterAccessible)
                .orElse(false);
        // Matches validate's access rule, but here a refused plan yields an empty result, logged
        // at debug, rather than an error.
        if (testPlan.isPresent() && !hasPrivateSavedFilter) {
            LOG.debug("Test plan configured with private filter {}", testPlan.get().getKey());
            return Collections.emptyList();
        }
        // Only a directly named plan is refreshed, and this happens before its links are read
        // below. Plans reached through a saved filter are not refreshed here.
        testPlanId.ifPresent(dynamicTestPlanService::refreshTests);

        // A named plan goes through filterByStatus on its own. Otherwise the first argument is
        // treated as a saved filter. Ids from a result that holds a value become literals, and a
        // result without a value ends in an IllegalStateException carrying the unexpected-error
        // text.
        return testPlanId
                .map((Function<Long, OperationResult<Set<Long>>>)
                        planId -> filterByStatus(Collections.singleton(planId), args))
                .orElseGet(() -> fromSavedFilter(args))
                .map((Function<Set<Long>, List<QueryLiteral>>) linkedTests -> toQueryLiterals(linkedTests, operand))
                .orElseThrow(() -> new IllegalStateException(
                        moduleDescriptor.getI18nBean().getText("jqlfunc.testPlanTests.plan.unexpected-error")
                ));
    }

    /**
     * Fails with a fixed, untranslated message when the first argument names no saved filter.
     */
    private OperationResult<Set<Long>> fromSavedFilter(List<String> args) {
        Optional<SearchRequest> searchRequestOptional = argumentHelper.findSavedFilter(args.get(FIRST_ARG_INDEX));
        return searchRequestOptional
                .map(searchRequest -> fromSearchRequest(searchRequest, args))
                .orElseGet(() -> {
                    return OperationResult.fail("Invalid Saved Filter");
                });
    }

    private OperationResult<Set<Long>> fromSearchRequest(SearchRequest searchRequest, List<String> args) {
        // Keeps only the test plan ids the filter finds, drops plans for which hasFilterAccess is
        // false, then applies the status arguments to the rest. When the search gives no id set,
        // the result is a failure with the invalid-savedfilter text.
        return issueSearchService.findIdsOfType(searchRequest, RavenIssueType.TESTPLAN)
                .map(HashSet::new)
                .map(this::filterVisibleIds)
                .map(testplans -> filterByStatus(testplans, args))
                .orElseGet(() -> {
                    String errorMessage = moduleDescriptor.getI18nBean().getText("jqlfunc.testPlanTests.plan.invalid.savedfilter");
                    return OperationResult.fail(errorMessage);
                });
    }

    private Set<Long> filterVisibleIds(HashSet<Long> ids) {
        return ids.stream().filter(dynamicTestPlanService::hasFilterAccess).collect(Collectors.toSet());
    }

    /**
     * Returns the members of testIds that are also outward-linked tests of any plan in
     * allTestPlanIds. Ids that the status search finds outside those links are dropped.
     */
    private Set<Long> intersectWithLinkedTests(Set<Long> testIds, Collection<Long> allTestPlanIds) {
        Set<Long> linkedTestIds = findLinkedTests(allTestPlanIds);
        return testIds.stream().filter(linkedTestIds::contains).collect(Collectors.toSet());
    }

    /**
     * With one argument, every linked test of the plans is returned regardless of run status.
     * Otherwise the second argument lists statuses and the optional third names the environment;
     * exactly two arguments mean TestEnvironment.none().
     */
    private OperationResult<Set<Long>> filterByStatus(Set<Long> testPlanIds, List<String> args) {
        if (args.size() == MIN_ARG_COUNT) {
            return OperationResult.success(findLinkedTests(testPlanIds));
        }

        String statusArg = args.get(SECOND_ARG_INDEX);
        List<TestRunStatus> statuses = testRunStatusHelper.parseStatuses(statusArg);
        if (CollectionUtils.isEmpty(statuses)) {
            String errorMessage = moduleDescriptor.getI18nBean().getText("jqlfunc.testPlanTests.status-param.invalid");
            return OperationResult.fail(errorMessage);
        }

        TestEnvironment environment = args.size() == 2
                ? TestEnvironment.none()
                : TestEnvironment.of(args.get(THIRD_ARG_INDEX));

        // Plans are searched in chunks of MAX_PARTITION_SIZE, and the chunk results are merged
        // into one set, so a test found through several chunks appears only once.
        final Set<Long> testIdsWithStatus = StreamSupport
                .stream(Iterables.partition(testPlanIds, MAX_PARTITION_SIZE).spliterator(), false)
                .map(ids -> queryTestRunsByStatus(ids, statuses, environment))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // getValues should return a list of all tests linked to a test plan that satisfy the filter
        return OperationResult.success(intersectWithLinkedTests(testIdsWithStatus, testPlanIds));
    }

    /**
     * Builds one execution scope per loaded test plan in the given environment. All scopes and the
     * statuses then go to the status searcher in a single call per chunk.
     */
    private List<Long> queryTestRunsByStatus(Collection<Long> testPlanIds, List<TestRunStatus> statuses, TestEnvironment testEnvironment) {
        final List selections = loadTestPlanIssues(testPlanIds)
                .stream()
                .map(issue -> testExecutionScopeFactory.create(issue, testEnvironment))
                .collect(Collectors.toList());

        return testRunStatusSearcher.findIssueIds(selections, statuses);
    }

    private List<Issue> loadTestPlanIssues(Collection<Long> testPlanIds) {
        // Null entries returned for ids are skipped, as are issues that are not test plans, so
        // scopes are built only for actual test plans.
        return issueManager.getIssueObjects(testPlanIds).stream()
                .filter(Objects::nonNull)
                .filter(issueTypeService::isTestPlan)
                .collect(Collectors.toList());
    }

    private Set<Long> findLinkedTests(Collection<Long> testPlanIds) {
        // Merges the outward unarchived TESTPLAN_TEST links of each plan, making one link lookup
        // per plan. The set keeps a test linked to two plans only once.
        return testPlanIds.stream()
                .map(testPlanId -> issueLinkManager.getOutwardLinkedUnarchivedIssues(testPlanId, RavenIssueLinkType.TESTPLAN_TEST))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private List<QueryLiteral> toQueryLiterals(Collection<Long> testIds, FunctionOperand operand) {
        // Each literal carries the numeric issue id, which fits the ISSUE data type.
        return testIds.stream().map(id -> new QueryLiteral(operand, id)).collect(Collectors.toList());
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_ARG_COUNT;
    }

    @NotNull
    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
