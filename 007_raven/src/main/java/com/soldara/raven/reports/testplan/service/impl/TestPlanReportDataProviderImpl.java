package com.soldara.raven.reports.testplan.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.reports.ReportDataHelper;
import com.soldara.raven.reports.testplan.beans.TestPlanDetailsSummary;
import com.soldara.raven.reports.testplan.beans.TestPlanStatusDetailsCount;
import com.soldara.raven.reports.testplan.service.TestPlanReportDataProvider;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.rest.internal.report.testplan.TestByTestTypeCount;
import com.soldara.raven.rest.internal.report.testplan.TestPlanDetailsCount;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.TestStatusHelper;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works only from the unarchived issues linked to the plan. Every percentage is rounded to two
 * decimals and is 0 when there is nothing to divide by.
 */
public class TestPlanReportDataProviderImpl implements TestPlanReportDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanReportDataProviderImpl.class);

    /**
     * Key of the runs whose test execution has no test environment.
     */
    private static final String NO_ENVIRONMENT = "-";

    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunManager testRunManager;
    private final TestStatusManager testStatusManager;
    private final DefectManager defectManager;
    private final IssueManager issueManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;

    public TestPlanReportDataProviderImpl(final RavenIssueLinkManager issueLinkManager, final TestRunManager testRunManager,
                                          final TestStatusManager testStatusManager, final DefectManager defectManager,
                                          final IssueManager issueManager, final RavenCustomFieldValueProvider customFieldValueProvider) {
        this.issueLinkManager = issueLinkManager;
        this.testRunManager = testRunManager;
        this.testStatusManager = testStatusManager;
        this.defectManager = defectManager;
        this.issueManager = issueManager;
        this.customFieldValueProvider = customFieldValueProvider;
    }

    @Override
    public Pair<TestPlanDetailsCount, ProgressByStatusCount> getTestPlanCounts(final Issue testPlan) {
        final long startTime = System.nanoTime();

        final List<Issue> tests = issueLinkManager.getOutwardLinkedUnarchivedIssues(testPlan, RavenIssueLinkType.TESTPLAN_TEST).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // The plan's test ids, used to drop runs of other tests held by the same executions.
        final Set<Long> testIds = tests.stream().map(Issue::getId).collect(Collectors.toSet());

        final List<Issue> testExecutions = issueLinkManager.getInwardLinkedUnarchivedIssues(testPlan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Only the runs of the plan's tests count: an execution of the plan may also hold other tests.
        final Map<Long, List<TestRun>> runsByExecution = new LinkedHashMap<>();
        // Keyed by execution id like runsByExecution, so runsOfExecutions can find the
        // environments of each run's execution.
        final Map<Long, Set<String>> environmentsByExecution = new LinkedHashMap<>();
        for (Issue testExecution : testExecutions) {
            runsByExecution.put(testExecution.getId(), testRunManager.getActiveTestRunsForExecution(testExecution).stream()
                    .filter(run -> testIds.contains(run.getTestIssueId()))
                    .collect(Collectors.toList()));
            // The provider must return a set, never null: the streams and Set::isEmpty below would
            // throw on null.
            environmentsByExecution.put(testExecution.getId(), customFieldValueProvider.getTestEnvironmentNames(testExecution));
        }
        final List<TestRun> runs = runsByExecution.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        // Labels from all executions are merged and sorted, case-sensitively. "Linux" and "linux"
        // stay two labels, yet each one counts the runs of both, since the match below ignores
        // case.
        final Set<String> environmentLabels = environmentsByExecution.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(TreeSet::new));

        final Set<String> openDefectKeys = new TreeSet<>();
        final Set<String> closedDefectKeys = new TreeSet<>();
        // Fills both sets with the defect keys found for these runs; the TreeSets keep them unique
        // and sorted.
        ReportDataHelper.collectDefects(defectManager, issueManager, runs, openDefectKeys, closedDefectKeys);

        // Each test takes the status of its latest run across all the plan's executions.
        final ProgressByStatusCount progress = countByStatus(tests, runs);

        // Every environment of the plan's executions, plus "-" when some execution has none.
        final Map<String, ProgressByStatusCount> progressByEnvironment = new LinkedHashMap<>();
        // For each environment, the latest run is chosen only among the executions having that
        // environment, so a test can have different statuses in different environments.
        for (String environment : environmentLabels) {
            progressByEnvironment.put(environment, countByStatus(tests,
                    runsOfExecutions(runsByExecution, environmentsByExecution, environments -> containsIgnoreCase(environments, environment))));
        }
        // "-" is added only when some execution has no environment. A plan without executions gets
        // no environment entries at all.
        if (environmentsByExecution.values().stream().anyMatch(Set::isEmpty)) {
            progressByEnvironment.put(NO_ENVIRONMENT, countByStatus(tests,
                    runsOfExecutions(runsByExecution, environmentsByExecution, Set::isEmpty)));
        }

        // runs.size() counts only the runs of the plan's tests, not every run in the executions.
        final TestPlanStatusDetailsCount details = new TestPlanStatusDetailsCount(tests.size(), runs.size(), testExecutions.size(),
                environmentLabels, openDefectKeys, closedDefectKeys, countByTestType(tests), progress, progressByEnvironment);

        logger.debug("Test Plan {} counted: {} tests, {} test runs, {} test executions. Elapsed Time: {}", testPlan.getKey(),
                tests.size(), runs.size(), testExecutions.size(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));

        // The same progress object is both inside details and returned on its own.
        return Pair.of(details, progress);
    }

    @Override
    public double getOverallProgress(final ProgressByStatusCount progressByStatus) {
        if (progressByStatus == null) {
            return 0D;
        }
        // Divides by all the tests, run or not: 3 successful of 10 gives 30.0.
        return percentage(progressByStatus.getSuccessCount(), progressByStatus.getTotalCount());
    }

    @Override
    public double getExecutedProgress(final ProgressByStatusCount progressByStatus) {
        if (progressByStatus == null) {
            return 0D;
        }
        // 4 tests with a final status out of 10 gives 40.0.
        return percentage(progressByStatus.getFinalCount(), progressByStatus.getTotalCount());
    }

    @Override
    public TestPlanDetailsSummary summarizeDetails(final TestPlanDetailsCount detailsCount) {
        // The statuses are only known for counts made by getTestPlanCounts; other counts have no rates.
        if (!(detailsCount instanceof TestPlanStatusDetailsCount)) {
            return new TestPlanDetailsSummary(0D, Collections.emptyMap());
        }
        final TestPlanStatusDetailsCount statusDetails = (TestPlanStatusDetailsCount) detailsCount;
        final Map<String, Double> environmentSuccessRate = new LinkedHashMap<>();
        // Keeps the order of getProgressByEnvironment, so the rates follow the sorted labels, then
        // "-".
        statusDetails.getProgressByEnvironment().forEach((environment, progress) -> environmentSuccessRate.put(environment, successRate(progress)));
        return new TestPlanDetailsSummary(successRate(statusDetails.getProgress()), environmentSuccessRate);
    }

    private double successRate(final ProgressByStatusCount progress) {
        if (progress == null) {
            return 0D;
        }
        // Only the tests with a final status count: 3 successful of 4 final gives 75.0, however
        // many tests have no final status.
        return percentage(progress.getSuccessCount(), progress.getFinalCount());
    }

    /**
     * The share in percent, rounded to two decimals; 0 when the whole is 0.
     */
    private static double percentage(final double part, final double whole) {
        // Also covers a whole of 0, which avoids a NaN or infinite result.
        if (whole <= 0D) {
            return 0D;
        }
        // Multiplying by 10000 and then dividing by 100 keeps two decimals: 2 of 3 gives
        // round(6666.67) = 6667, which is 66.67.
        return Math.round(part * 10000D / whole) / 100D;
    }

    /**
     * Counts each test by the status of its latest run among the given runs, TODO without one. All
     * statuses are in the map, in the status manager's order, those no test has with 0.
     */
    private ProgressByStatusCount countByStatus(final List<Issue> tests, final List<TestRun> runs) {
        // Per test, this keeps the run that LATEST_FIRST orders first. On a tie (compare 0) the
        // run met first stays. Tests without runs are absent from the map.
        final Map<Long, TestRun> latestRunByTest = runs.stream()
                .collect(Collectors.toMap(TestRun::getTestIssueId, run -> run,
                        (first, second) -> TestStatusHelper.LATEST_FIRST.compare(first, second) <= 0 ? first : second));

        return ReportDataHelper.countByStatus(testStatusManager, tests, latestRunByTest);
    }

    private static List<TestRun> runsOfExecutions(final Map<Long, List<TestRun>> runsByExecution,
                                                  final Map<Long, Set<String>> environmentsByExecution,
                                                  final Predicate<Set<String>> environmentFilter) {
        // Both maps are filled in the same loop, so every execution id has an environment set, and
        // the filter never gets null.
        return runsByExecution.entrySet().stream()
                .filter(entry -> environmentFilter.test(environmentsByExecution.get(entry.getKey())))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toList());
    }

    private static boolean containsIgnoreCase(final Set<String> environments, final String environment) {
        // The match ignores case, so "Linux" matches an execution labelled "linux".
        return environments.stream().anyMatch(environment::equalsIgnoreCase);
    }


    private TestByTestTypeCount countByTestType(final List<Issue> tests) {
        long manual = 0;
        long cucumber = 0;
        long generic = 0;
        long other = 0;
        for (Issue test : tests) {
            // Any kind other than these three, including none, is counted as other.
            final TestType testType = customFieldValueProvider.getTestKind(test);
            if (testType == TestType.MANUAL) {
                manual++;
            } else if (testType == TestType.CUCUMBER) {
                cucumber++;
            } else if (testType == TestType.GENERIC) {
                generic++;
            } else {
                other++;
            }
        }
        return new TestByTestTypeCount(manual, cucumber, generic, other);
    }
}
