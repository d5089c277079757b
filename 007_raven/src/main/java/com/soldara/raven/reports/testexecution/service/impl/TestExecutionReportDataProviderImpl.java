package com.soldara.raven.reports.testexecution.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.reports.ReportDataHelper;
import com.soldara.raven.reports.testexecution.beans.TestExecutionReportBean;
import com.soldara.raven.reports.testexecution.service.TestExecutionReportDataProvider;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.rest.internal.report.testplan.TestByTestTypeCount;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the rows of the test execution report: for each test execution its tests counted by the
 * status of their (unarchived) run, by kind of test type, its elapsed time and the Jira defects of
 * its runs. Rows come by issue key, newest first; each row carries the paging of the whole result.
 */
public class TestExecutionReportDataProviderImpl implements TestExecutionReportDataProvider {

    /**
     * Shown for an execution whose date field does not exist or holds no Date.
     */
    private static final String NO_VALUE = "-";
    private static final String LIST_SEPARATOR = ",";
    /**
     * A page size of -1 means every matching row. Each row then reports the total as its page
     * size.
     */
    private static final int ALL_RESULTS = -1;

    /**
     * By project key, then by issue number, the highest first: the order of "order by issuekey desc".
     */
    private static final Comparator<Issue> NEWEST_KEY_FIRST = Comparator
            .comparing((Issue issue) -> StringUtils.substringBeforeLast(issue.getKey(), "-"))
            .thenComparingLong(issue -> issue.getNumber() == null ? 0L : issue.getNumber())
            .reversed();

    private final IssueSearcher issueSearcher;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunManager testRunManager;
    private final TestStatusManager testStatusManager;
    private final DefectManager defectManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final JiraBaseUrls jiraBaseUrls;

    public TestExecutionReportDataProviderImpl(final IssueSearcher issueSearcher, final IssueManager issueManager,
                                               final RavenIssueTypeService issueTypeService,
                                               final RavenIssueLinkManager issueLinkManager,
                                               final TestRunManager testRunManager,
                                               final TestStatusManager testStatusManager,
                                               final DefectManager defectManager,
                                               final RavenCustomFieldValueProvider customFieldValueProvider,
                                               final JiraBaseUrls jiraBaseUrls) {
        this.issueSearcher = issueSearcher;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.testRunManager = testRunManager;
        this.testStatusManager = testStatusManager;
        this.defectManager = defectManager;
        this.customFieldValueProvider = customFieldValueProvider;
        this.jiraBaseUrls = jiraBaseUrls;
    }

    @Override
    public Object getTestExecutions(final List<String> projectKeys, final String version, final String testPlan,
                                    final String environment, final String assignee, final String statuses,
                                    final String executionStatus, final String contains, final int start,
                                    final int pageSize) throws SearchException {
        // Only delegates. The statuses and executionStatus arguments become the status and
        // resolution filters of getReportBeans.
        return getReportBeans(projectKeys, version, testPlan, environment, assignee, statuses, executionStatus,
                contains, start, pageSize);
    }

    @Override
    public List<TestExecutionReportBean> getReportBeans(final List<String> projectKeys, final String version,
                                                        final String testPlan, final String environment,
                                                        final String assignee, final String status,
                                                        final String resolution, final String contains,
                                                        final int start, final int pageSize) throws SearchException {
        // The search narrows only by project and issue type. Every other filter is applied here in
        // memory, over every visible test execution, in the search's issue key order.
        Stream<Issue> executions = searchTestExecutions(projectKeys).stream();
        if (StringUtils.isNotBlank(version)) {
            // An exact, case-sensitive match against any fix version name.
            executions = executions.filter(execution -> ReportDataHelper.names(execution.getFixVersions(), Version::getName).contains(version));
        }
        if (StringUtils.isNotBlank(testPlan)) {
            executions = executions.filter(inTestPlan(testPlan));
        }
        if (StringUtils.isNotBlank(environment)) {
            // Environment names are compared ignoring case.
            executions = executions.filter(execution -> customFieldValueProvider.getTestEnvironmentNames(execution).stream().anyMatch(environment::equalsIgnoreCase));
        }
        if (StringUtils.isNotBlank(assignee)) {
            // Unassigned test executions never match an assignee filter.
            executions = executions.filter(execution -> execution.getAssignee() != null
                    && assignee.equalsIgnoreCase(execution.getAssignee().getName()));
        }
        if (StringUtils.isNotBlank(status)) {
            // A comma list with surrounding spaces trimmed. For example, "To Do, Done" gives {"To
            // Do", "Done"}. Names are matched case-sensitively.
            final Set<String> statusNames = Arrays.stream(status.split(LIST_SEPARATOR))
                    .map(String::trim)
                    .collect(Collectors.toSet());
            executions = executions.filter(execution -> execution.getStatus() != null
                    && statusNames.contains(execution.getStatus().getName()));
        }
        if (StringUtils.isNotBlank(resolution)) {
            // An exact, case-sensitive match. Unresolved test executions never match.
            executions = executions.filter(execution -> execution.getResolution() != null
                    && resolution.equals(execution.getResolution().getName()));
        }
        final String text = StringUtils.trimToEmpty(contains);
        if (!text.isEmpty()) {
            // Either the whole key ignoring case, or any part of the summary ignoring case.
            executions = executions.filter(execution -> text.equalsIgnoreCase(execution.getKey())
                    || StringUtils.containsIgnoreCase(execution.getSummary(), text));
        }
        // The whole filtered list is kept because its size is the total every row reports.
        final List<Issue> matching = executions.collect(Collectors.toList());

        final List<Issue> page = page(matching, start, pageSize);
        // LinkedHashSet keeps the page's search order. Rows are sorted again in
        // getReportBeansFromTests anyway.
        final Set<Long> pageIds = page.stream().map(Issue::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        return getReportBeansFromTests(getTestsByIssueIds(pageIds), start, pageSize, matching.size());
    }

    @Override
    public Map<Issue, List<Issue>> getTestPlansByTestExecution(final Set<Long> testExecutionIds) {
        return byTestExecution(testExecutionIds,
                execution -> issueLinkManager.getOutwardLinkedUnarchivedIssues(execution, RavenIssueLinkType.TESTEXECUTION_TESTPLAN));
    }

    @Override
    public Object buildReport(final Map<Issue, List<Issue>> testPlansByTestExecution, final int start, final int pageSize,
                              final int total) {
        // Null keys are skipped. The ids keep the map's iteration order.
        final Set<Long> executionIds = testPlansByTestExecution.keySet().stream()
                .filter(Objects::nonNull)
                .map(Issue::getId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return getReportBeansFromTests(getTestsByIssueIds(executionIds), start, pageSize, total);
    }

    @Override
    public Map<Issue, List<Issue>> getTestsByIssueIds(final Set<Long> testExecutionIds) {
        // A test with several active runs in one execution is listed once. Tests whose issue no
        // longer exists are dropped.
        return byTestExecution(testExecutionIds, execution -> testRunManager.getActiveTestRunsForExecution(execution).stream()
                .map(TestRun::getTestIssueId)
                .distinct()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    @Override
    public List<TestExecutionReportBean> getReportBeansFromTests(final Map<Issue, List<Issue>> testsByTestExecution,
                                                                 final int start, final int pageSize, final int total) {
        // Rows are sorted here, whatever order the map has. A null test list gives a row with zero
        // tests rather than being skipped.
        return testsByTestExecution.entrySet().stream()
                .filter(entry -> entry.getKey() != null)
                .sorted(Map.Entry.comparingByKey(NEWEST_KEY_FIRST))
                .map(entry -> buildBean(entry.getKey(), entry.getValue() == null ? Collections.emptyList() : entry.getValue(),
                        start, pageSize, total))
                .collect(Collectors.toList());
    }

    /**
     * The test executions (and sub-task test executions) of the projects the current user can see.
     */
    private List<Issue> searchTestExecutions(final List<String> projectKeys) throws SearchException {
        // Test execution issue types that are not configured are skipped. With neither present, no
        // query runs and the result is empty.
        final String[] issueTypeIds = Stream.of(RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION)
                .map(issueTypeService::safeGetIssueType)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(IssueConstant::getId)
                .toArray(String[]::new);
        if (issueTypeIds.length == 0) {
            return Collections.emptyList();
        }
        final JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        final JqlClauseBuilder where = queryBuilder.where().defaultAnd();
        // Null or empty project keys search every project the user can see.
        if (projectKeys != null && !projectKeys.isEmpty()) {
            where.project(projectKeys.toArray(new String[0]));
        }
        where.issueType(issueTypeIds);
        queryBuilder.orderBy().issueKey(SortOrder.DESC);
        // Unlimited, because paging happens only after the in-memory filters. A paged search would
        // give wrong totals and pages.
        return issueSearcher.searchIssues(queryBuilder.buildQuery(), UserUtil.getLoggedInUser(), PagerFilter.getUnlimitedFilter());
    }

    /**
     * Whether the test execution belongs to the test plan of that key; no test execution does when
     * there is no such test plan.
     */
    private Predicate<Issue> inTestPlan(final String testPlanKey) {
        final Issue testPlan = issueManager.getIssueObject(testPlanKey);
        // A key that is missing or not a test plan makes the filter reject everything, instead of
        // ignoring the filter.
        if (testPlan == null || !issueTypeService.isTestPlan(testPlan)) {
            return execution -> false;
        }
        // Test executions link outward to test plans, so from the plan those links are inward.
        final Set<Long> executionIds = issueLinkManager.getInwardLinkedUnarchivedIssues(testPlan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN)
                .stream()
                .filter(Objects::nonNull)
                .map(Issue::getId)
                .collect(Collectors.toSet());
        return execution -> executionIds.contains(execution.getId());
    }

    private static List<Issue> page(final List<Issue> issues, final int start, final int pageSize) {
        // Start is clamped into range, so a negative start acts as 0 and a start past the end
        // gives an empty page. For example, 25 issues, start 20 and page size 10 give items 20 to
        // 24.
        final int from = Math.max(0, Math.min(start, issues.size()));
        // Any negative page size other than -1 gives an empty page.
        final int to = pageSize == ALL_RESULTS ? issues.size() : Math.min(issues.size(), from + Math.max(0, pageSize));
        // A view of the list, not a copy. It is only read before the list goes out of scope.
        return issues.subList(from, to);
    }

    /**
     * The value of each existing test execution of the ids, in the order of the ids.
     */
    private Map<Issue, List<Issue>> byTestExecution(final Set<Long> testExecutionIds, final Function<Issue, List<Issue>> values) {
        // Keeps the order of the ids. Null ids and ids with no issue are left out.
        final Map<Issue, List<Issue>> result = new LinkedHashMap<>();
        if (testExecutionIds == null) {
            return result;
        }
        for (Long executionId : testExecutionIds) {
            final Issue execution = executionId == null ? null : issueManager.getIssueObject(executionId);
            if (execution != null) {
                result.put(execution, values.apply(execution));
            }
        }
        return result;
    }

    private TestExecutionReportBean buildBean(final Issue execution, final List<Issue> tests, final int start,
                                              final int pageSize, final int total) {
        final Set<Long> testIds = tests.stream().map(Issue::getId).collect(Collectors.toSet());
        // Runs are read again per execution, and only those of the listed tests are kept. When a
        // test has several active runs, the first one met wins.
        final Map<Long, TestRun> runByTest = testRunManager.getActiveTestRunsForExecution(execution).stream()
                .filter(run -> testIds.contains(run.getTestIssueId()))
                .collect(Collectors.toMap(TestRun::getTestIssueId, run -> run, (first, second) -> first));
        final List<TestRun> runs = new ArrayList<>(runByTest.values());

        final TestExecutionReportBean bean = new TestExecutionReportBean(execution.getKey());
        bean.setSummary(execution.getSummary());
        bean.setFixVersions(String.join(LIST_SEPARATOR, ReportDataHelper.names(execution.getFixVersions(), Version::getName)));
        bean.setTestEnvironements(new ArrayList<>(customFieldValueProvider.getTestEnvironmentNames(execution)));
        bean.setTestEvirnomentJqlModel(ReportDataHelper.environmentJqlModel(issueTypeService));
        bean.setStartDate(formatDate(execution, CustomFieldKey.TESTEXEC_START_DATE));
        bean.setEndDate(formatDate(execution, CustomFieldKey.TESTEXEC_END_DATE));
        // Counts tests, not runs, so tests never run are included.
        bean.setTotalTests((long) tests.size());

        final ProgressByStatusCount progress = ReportDataHelper.countByStatus(testStatusManager, tests, runByTest);
        final Map<String, Long> statuses = new LinkedHashMap<>();
        // Copies the counts as longs, keeping the status order progress gives.
        progress.getCountByStatus().forEach((name, count) -> statuses.put(name, count.longValue()));
        bean.setStatuses(statuses);
        bean.setTestCountByStatus(progress);
        bean.setTestByTestTypeCount(countByTestType(tests, runByTest));

        // Runs with no elapsed time add nothing. With no runs the sum is 0.
        final long elapsed = runs.stream().map(testRunManager::getElapsedTime).filter(Objects::nonNull).mapToLong(Long::longValue).sum();
        bean.setElapsedTime(testRunManager.formatTimeSpan(elapsed));
        bean.setTimeString(testRunManager.formatDuration(elapsed));
        bean.setTimeTrackingRunning(runs.stream().anyMatch(testRunManager::isTimeTrackingStarted));

        // Sorted and free of duplicates, so a defect found on several runs counts once and appears
        // once in the search link.
        final Set<String> openDefectKeys = new TreeSet<>();
        final Set<String> closedDefectKeys = new TreeSet<>();
        ReportDataHelper.collectDefects(defectManager, issueManager, runs, openDefectKeys, closedDefectKeys);
        bean.setOpenDefects((long) openDefectKeys.size());
        bean.setOpenDefectsLink(ReportDataHelper.searchLink(jiraBaseUrls, openDefectKeys));
        bean.setClosedDefects((long) closedDefectKeys.size());
        bean.setClosedDefectsLinks(ReportDataHelper.searchLink(jiraBaseUrls, closedDefectKeys));

        bean.setStart(start);
        // With -1, the page size shown is the total. For example, 37 rows all on one page give 37.
        bean.setPageSize(pageSize == ALL_RESULTS ? total : pageSize);
        bean.setTotal(total);
        return bean;
    }

    /**
     * The tests by the kind of test type they were run with (the test's own kind when not run).
     */
    private TestByTestTypeCount countByTestType(final List<Issue> tests, final Map<Long, TestRun> runByTest) {
        // Every kind other than manual, Cucumber and generic, including null, counts as OTHER.
        // Kinds with no tests give 0.
        final Map<TestType, Long> counts = tests.stream()
                .map(test -> {
                    final TestRun run = runByTest.get(test.getId());
                    // A run's kind takes precedence over the test's own kind.
                    return run == null ? customFieldValueProvider.getTestKind(test) : customFieldValueProvider.getTestKindForRun(run, test);
                })
                .map(testType -> testType == TestType.MANUAL || testType == TestType.CUCUMBER || testType == TestType.GENERIC
                        ? testType : TestType.OTHER)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        return new TestByTestTypeCount(counts.getOrDefault(TestType.MANUAL, 0L), counts.getOrDefault(TestType.CUCUMBER, 0L),
                counts.getOrDefault(TestType.GENERIC, 0L), counts.getOrDefault(TestType.OTHER, 0L));
    }


    private String formatDate(final Issue execution, final CustomFieldKey dateField) {
        final CustomField customField = CustomFieldUtil.getCustomField(dateField);
        // A custom field that does not exist, or a value that is not a Date, yields NO_VALUE.
        final Object value = customField == null ? null : execution.getCustomFieldValue(customField);
        return value instanceof Date ? RavenDateFormatter.getInstance().formatRelative((Date) value) : NO_VALUE;
    }
}
