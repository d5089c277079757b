package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.query.Query;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.IterationStatusBar;
import com.soldara.raven.beans.TestExecStatusBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.searchers.teststatus.search.jql.TestStatusJqlHelper;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.dao.bean.TestRunStatusRecord;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestSetAnalysisVersion;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.util.DataDrivenTestChecks;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIterationCount;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetStatusMap;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.MathUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.ThreadedJiraCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionStatusBeanFactoryImpl implements ExecutionStatusBeanFactory {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionStatusBeanFactoryImpl.class);

    /**
     * Only ever used multiplied by zero, so the two comparisons that use it test against 0.
     */
    private static final int unitValue = 1;

    private final ArchivableEntityFilter archivableEntityFilter;
    private final TestStatusManager testStatusManager;
    private final SearchService searchService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestExecutionScopeFactory scopeFactory;
    private final RavenConfiguration configuration;

    /**
     * Used only by the threaded count path, where each search count is passed to its run method.
     */
    private final ThreadedJiraCall threadedJiraCall;

    /**
     * Source of the stored status records that createRunStatusBars groups per run.
     */
    private final TestRunDAO testRunDao;

    /**
     * Supplies dataset iteration counts for runs that get no status bar from their status records.
     */
    private final DatasetManager datasetManager;

    private final CucumberDefinitionManager cucumberDefinitionManager;

    /**
     * Loads the test issue of a Cucumber run when its dataset count is zero.
     */
    private final IssueManager issueManager;

    public ExecutionStatusBeanFactoryImpl(
            ArchivableEntityFilter archivableEntityFilter,
            TestStatusManager testStatusManager,
            SearchService searchService,
            RavenIssueLinkManager issueLinkManager,
            TestExecutionScopeFactory scopeFactory, RavenConfiguration configuration,
            ThreadedJiraCall threadedJiraCall,
            TestRunDAO testRunDao,
            DatasetManager datasetManager,
            CucumberDefinitionManager cucumberDefinitionManager,
            IssueManager issueManager
    ) {
        this.archivableEntityFilter = archivableEntityFilter;
        this.testStatusManager = testStatusManager;
        this.searchService = searchService;
        this.issueLinkManager = issueLinkManager;
        this.scopeFactory = scopeFactory;

        this.configuration = configuration;

        this.threadedJiraCall = threadedJiraCall;

        this.testRunDao = testRunDao;

        this.datasetManager = datasetManager;

        this.cucumberDefinitionManager = cucumberDefinitionManager;

        this.issueManager = issueManager;
    }

    @Override
    public ExecStatusBarBean createStatusBar(Issue testIssue) {
        logger.debug("Creating Test Execution status bar...");

        TestRunManager testRunManager =
                ComponentAccessor.getOSGiComponentInstanceOfType(TestRunManager.class);
        List<TestRun> testRunList = testRunManager.getTestRunsForExecution(testIssue,
                ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        logger.debug("Found {} test runs", testRunList.size());

        logger.debug("Ordering test runs and creating bean");
        ExecStatusBarBean execStatusBarBean = createStatusBarFromRuns(testRunList);
        logger.debug("Finished creating Test Execution status bar");
        return execStatusBarBean;
    }

    @Override
    public ExecStatusBarBean createStatusBarFromIterations(Collection<TestRunIteration> iterations) {
        return createStatusBarForStatuses(iterations.stream()
                .map(iteration -> testStatusManager.findStatus(iteration.getStatus()))
                .collect(Collectors.toList()));
    }

    @Override
    public ExecStatusBarBean createStatusBarFromRuns(List<TestRun> testRuns) {
        return createStatusBarForStatuses(testRuns.stream()
                .map(run -> testStatusManager.findStatus(run.getStatus()))
                .collect(Collectors.toList()));
    }

    @Override
    public ExecStatusBarBean createTestPlanStatusBar(Issue testPlan) {
        return createStatusBarForIssue(
                testPlan,
                new HashSet<>(
                        issueLinkManager.getOutwardLinkedUnarchivedIssues(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST)
                ),
                TestEnvironment.current()
        );
    }

    @Override
    public ExecStatusBarBean createTestPlanStatusBarThreaded(Issue testPlan) {
        return createThreadedStatusBarForIssue(
                testPlan,
                new HashSet<>(
                        issueLinkManager.getOutwardLinkedUnarchivedIssues(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST)
                ),
                TestEnvironment.current()
        );
    }

    @Override
    public ExecStatusBarBean createStatusBarForIssue(Issue issue, Set<Long> tests, TestEnvironment environment) {
        if (CollectionUtils.isEmpty(tests)) {
            return ExecStatusBarBean.EMPTY;
        }

        RequirementScope<?> scope = scopeFactory.createIssueScope(issue, environment);
        return buildStatusBarForScope(
                tests,
                scope
        );
    }

    private ExecStatusBarBean createThreadedStatusBarForIssue(Issue issue, Set<Long> tests, TestEnvironment environment) {
        if (CollectionUtils.isEmpty(tests)) {
            return ExecStatusBarBean.EMPTY;
        }

        RequirementScope<?> scope = scopeFactory.createIssueScope(issue, environment);
        return buildThreadedStatusBarForScope(
                tests,
                scope
        );
    }

    private <T> ExecStatusBarBean buildStatusBarForScope(Set<Long> tests, RequirementScope<T> scope) {
        if (CollectionUtils.isEmpty(tests)) {
            return ExecStatusBarBean.EMPTY;
        }

        if (isScopeExcluded(scope)) {
            return ExecStatusBarBean.EMPTY;
        }

        return buildStatusBar(tests, getSortedStatuses()
                .stream()
                .filter(status -> status.getId() != NativeTestRunStatus.TODO.getId())
                .map(status -> buildStatusBeanForStatus(status, tests, scope))
                .collect(Collectors.toList()));
    }

    /**
     * A filtered scope is treated as a test plan scope and excluded when the archive filter
     * reports it archived; an unfiltered scope is never excluded.
     */
    private <T> boolean isScopeExcluded(RequirementScope<T> scope) {
        return scope.isFiltered() && archivableEntityFilter.isArchived((TestPlanScope) scope);
    }

    /**
     * Mirrors buildStatusBarForScope without the isScopeExcluded check, so an archived filtered
     * scope still gets counted.
     */
    private <T> ExecStatusBarBean buildThreadedStatusBarForScope(Set<Long> tests, RequirementScope<T> scope) {
        if (CollectionUtils.isEmpty(tests)) {
            return ExecStatusBarBean.EMPTY;
        }
        return buildStatusBar(tests, getSortedStatuses()
                .stream()
                .filter(status -> status.getId() != NativeTestRunStatus.TODO.getId())
                .map(status -> buildThreadedStatusBeanForStatus(status, tests, scope))
                .collect(Collectors.toList()));
    }

    @NotNull
    private ExecStatusBarBean buildStatusBar(Set<Long> tests, List<TestExecStatusBean> statusBeanList) {
        long validatedTestCount = statusBeanList.stream()
                .mapToLong(TestExecStatusBean::getStatusCount)
                .sum();
        int totalTestCount = tests.size();

        long todoCount = totalTestCount - validatedTestCount;
        double todoPercent = totalTestCount == unitValue * 0 ? 0 : (double) (100 * todoCount) / (double) totalTestCount;

        TestExecStatusBean todoStatusBean = new TestExecStatusBean(
                NativeTestRunStatus.TODO,
                null,
                todoCount,
                MathUtil.roundDown(todoPercent, 1)
        );

        List<TestExecStatusBean> statusBeans = Stream.concat(
                statusBeanList.stream(),
                Stream.of(todoStatusBean)
                ).collect(Collectors.toList());
        roundPercentages(statusBeans);

        return new ExecStatusBarBean(totalTestCount, statusBeans);
    }

    private <T> TestExecStatusBean buildStatusBeanForStatus(TestRunStatus status, Set<Long> tests,
                                                            RequirementScope<T> scope) {
        if (CollectionUtils.isEmpty(tests)) {
            return new TestExecStatusBean(status, null, 0, 0);
        }

        long count = countByStatus(scope, status, tests);
        return buildStatusBeanForCount(status, tests, count);
    }


    private <T> TestExecStatusBean buildThreadedStatusBeanForStatus(TestRunStatus status, Set<Long> tests,
                                                            RequirementScope<T> scope) {
        if (CollectionUtils.isEmpty(tests)) {
            return new TestExecStatusBean(status, null, 0, 0);
        }
        long count = countByStatusThreaded(scope, status, tests);
        return buildStatusBeanForCount(status, tests, count);
    }

    @NotNull
    private TestExecStatusBean buildStatusBeanForCount(TestRunStatus status, Set<Long> tests, long count) {
        double percent = tests.size() > 0 ? (double) (100 * count) / tests.size() : 0;
        return new TestExecStatusBean(
                status,
                null,
                count,
                MathUtil.roundDown(percent, 1)
        );
    }

    /**
     * Rounded-down percentages can add up to slightly less than 100, so the missing 0.1 steps are
     * handed out one at a time to non-zero statuses, largest first, cycling when there are more
     * steps than statuses. For example, three statuses at 33.3 sum to 99.9, which gives one step,
     * so the first of them becomes 33.4. The beans are changed in place, so the caller's list sees
     * the new values.
     */
    private void roundPercentages(List<TestExecStatusBean> statuses) {
        // number of 0.1 steps missing to reach 100%
        double sum = sumPercentages(statuses);
        double integralSum = 100.0;
        // Rounding to the nearest whole step absorbs floating-point error in the sum. A sum above
        // 100 gives a negative step count, and the loop below then does nothing.
        int iterations = (int) Math.round((integralSum - sum) * 10);

        if (iterations == unitValue * 0) {
            return;
        }

        // Zero-percent statuses never receive a step, so an empty status stays at 0. Sorting an
        // ordered stream is stable, so equal percentages keep their list order.
        List<TestExecStatusBean> filteredStatuses = statuses
                .stream()
                .filter(status -> status.getStatusPercent() > 0)
                .sorted(Comparator.comparingDouble(TestExecStatusBean::getStatusPercent).reversed())
                .collect(Collectors.toList());
        int statusesCount = filteredStatuses.size();

        // When every percentage is zero, as with no tests, there is nothing to adjust.
        if (statusesCount == 0) {
            return;
        }

        int statusIndex = 0;
        for (; iterations > 0; iterations--) {
            TestExecStatusBean status = filteredStatuses.get(statusIndex % statusesCount);
            status.setStatusPercent(
                    MathUtil.round(status.getStatusPercent() + 0.1, 1)
            );
            statusIndex++;
        }
    }

    /**
     * Adds the percentages starting from 0.0, so an empty list sums to 0.
     */
    private double sumPercentages(List<TestExecStatusBean> statuses) {
        return statuses.parallelStream()
                .map(TestExecStatusBean::getStatusPercent)
                .reduce(0.0, Double::sum);
    }

    /**
     * The JQL clause for the status and scope is used as the value the test run status custom
     * field must equal. If that custom field is not found, the count is 0 and no search is run.
     */
    private <T> long countByStatus(RequirementScope<T> scope, TestRunStatus status, Set<Long> tests) {
        String jql = TestStatusJqlHelper.buildStatusClause(status, scope);

        return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS))
                .map(CustomField::getIdAsLong)
                .map(customFieldId -> countIssues(customFieldId, jql, tests))
                .orElse(0L);
    }

    private <T> long countByStatusThreaded(RequirementScope<T> scope, TestRunStatus status, Set<Long> tests) {
        String jql = TestStatusJqlHelper.buildStatusClause(status, scope);

        return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS))
                .map(CustomField::getIdAsLong)
                .map(customFieldId -> countIssuesThreaded(customFieldId, jql, tests))
                .orElse(0L);
    }

    private long countIssues(long customFieldId, String jql, Set<Long> issuesToLook) {
        Query query = buildCountQuery(customFieldId, jql, issuesToLook);
        return searchCount(query);
    }

    /**
     * The search is handed to threadedJiraCall.run, and its result is returned as the count.
     */
    private long countIssuesThreaded(long customFieldId, String jql, Set<Long> issuesToLook) {
        Query query = buildCountQuery(customFieldId, jql, issuesToLook);
        return threadedJiraCall.run(() -> this.searchCount(query));
    }

    @NotNull
    private Query buildCountQuery(long customFieldId, String jql, Set<Long> issuesToLook) {
        JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();

        jqlQueryBuilder.where()
                .issue().in().numbers(issuesToLook).and()
                .customField(customFieldId).eq(jql);

        return jqlQueryBuilder.buildQuery();
    }

    private long searchCount(Query query) {
        long count = 0L;
        try {
            count = searchService.searchCount(UserUtil.getLoggedInUser(), query);
        } catch (SearchException e) {
            logger.error("Error searching issues", e);
        }

        return count;
    }

    private List<TestRunStatus> getSortedStatuses() {
        Comparator<TestRunStatus> statusComparator = new Comparator<TestRunStatus>() {
            public int compareStatuses(TestRunStatus status1, TestRunStatus status2) {
                if (status1.equals(status2))
                    return 0; //same class
                if (NativeTestRunStatus.PASS.equals(status1))
                    return -1;
                if (NativeTestRunStatus.PASS.equals(status2))
                    return 1;

                if (NativeTestRunStatus.TODO.equals(status1))
                    return 1;
                if (NativeTestRunStatus.TODO.equals(status2))
                    return -1;

                if (status1.isFinal() && status2.isFinal())
                    return 0; //same class
                if (status1.isFinal())
                    return -1;
                if (status2.isFinal())
                    return 1;

                return 0;
            }

            @Override
            public int compare(TestRunStatus o1, TestRunStatus o2) {
                return compareStatuses(o1, o2);
            }
        };

        List<TestRunStatus> list = new ArrayList<>(testStatusManager.getAllStatuses());
        list.sort(statusComparator);
        return list;
    }

    @Override
    public ExecStatusBarBean createStatusBarForStatuses(List<TestRunStatus> testRunStatuses) {
        return createStatusBarForStatusesAndVersion(testRunStatuses, null);
    }

    @Override
    public ExecStatusBarBean createStatusBarForStatusesAndVersion(List<TestRunStatus> testRunStatuses, Version version) {
        int statusesCount = testRunStatuses.size();
        List<TestRunStatus> allStatuses = getSortedStatuses();
        Map<TestRunStatus, Long> statusCountMap = new HashMap<>();
        for (TestRunStatus status : allStatuses) {
            statusCountMap.put(status,
                    testRunStatuses.stream()
                            .filter(s -> s.equals(status))
                            .count());
        }
        Map<TestRunStatus, Pair<Long, Double>> statusCountPercentMap = new HashMap<>();
        for (TestRunStatus status : allStatuses) {
            long count = statusCountMap.get(status);
            double percent = 0;
            // Only positive counts are divided, so an empty input never divides by zero. Percents
            // are rounded down to one decimal, for example 2 of 3 gives 66.6, before
            // roundPercentages lifts the total back to 100.
            if (count > 0) {
                percent = MathUtil.roundDown((double)count*100 / statusesCount, 1);
            }
            statusCountPercentMap.put(status,
                    Pair.of(count, percent));
        }

        List<TestExecStatusBean> statusBeans = allStatuses.stream()
                .map(status -> {
                    Pair<Long, Double> statusCountPercent = statusCountPercentMap.get(status);
                    return new TestExecStatusBean(status, version, statusCountPercent.first(), statusCountPercent.second());
                })
                .collect(Collectors.toList());
        roundPercentages(statusBeans);

        return new ExecStatusBarBean(statusesCount, statusBeans);
    }

    @Override
    public ExecStatusBarBean createTestSetStatusBar(Issue testSet) {
        Version resolvedVersion = resolveTestSetVersion(testSet);

        return buildTestSetStatusBar(testSet,
                scopeFactory.createVersionScope(resolvedVersion, TestEnvironment.current()));
    }

    /**
     * Counts the unarchived tests linked outward from the given issue by test set links, under the
     * version scope.
     */
    private ExecStatusBarBean buildTestSetStatusBar(Issue testSet, VersionScope versionScope) {
        List<Long> tests = issueLinkManager.getOutwardLinkedUnarchivedIssues(testSet.getId(), RavenIssueLinkType.TESTSET_TEST);
        return buildStatusBarForScope(new HashSet<>(tests), versionScope);
    }

    @Override
    public ExecStatusBarBean createVersionStatusBar(Issue testExecution, Version version,
                                                    TestEnvironment testEnvironment) {
        VersionScope versionScope = scopeFactory.createVersionScope(version, testEnvironment);
        return buildTestSetStatusBar(testExecution, versionScope);
    }

    @Nullable
    private Version resolveTestSetVersion(Issue testSet) {
        try {
            String propertyId = configuration.getTestSetStatusVersion().toUpperCase();
            TestSetAnalysisVersion statusVersion = TestSetAnalysisVersion.valueOf(propertyId);
            return statusVersion.resolve(testSet);
        } catch (IllegalArgumentException e) {
            logger.error("Error parsing TestSetStatusVersion property value from database", e);
            return null;
        }
    }

    @Override
    public DatasetStatusMap createRunStatusBars(List<TestRun> testRuns) {
        DatasetStatusMap runEntityStatusBars = new DatasetStatusMap();

        if (CollectionUtils.isEmpty(testRuns)) {
            return runEntityStatusBars;
        }

        // Null runs are dropped, and the integer entity ids are widened to long to match the run
        // ids on the records.
        Set<Long> runIds = testRuns.stream()
                .filter(Objects::nonNull)
                .map(Entity::getID)
                .map(integer -> (long) integer)
                .collect(Collectors.toSet());

        // Records are grouped by run id, so a run with no records has no key here.
        Map<Long, List<TestRunStatusRecord>> statusRecords = testRunDao.findStatusRecords(runIds)
                .stream()
                .collect(
                        Collectors.groupingBy(
                                TestRunStatusRecord::getTestRunId,
                                Collectors.mapping(
                                        record -> record,
                                        Collectors.toList()
                                )
                        )
                );

        // Holds the runs whose summed record counts DataDrivenTestChecks.isDataDriven accepts.
        Set<Long> iterationRunIds = findIterationDatasetIds(statusRecords);

        statusRecords.entrySet()
                .stream()
                //skip runs whose status records are data-driven
                .filter(entry -> !iterationRunIds.contains(entry.getKey()))
                .map(entry -> pairRunStatuses(entry.getKey(), entry.getValue()))
                .forEach(pair -> runEntityStatusBars.put(
                        pair.first(),
                        createStatusBarForStatuses(pair.second())
                ));

        // This set holds runs that had no status records at all, together with data-driven runs,
        // so both reach the dataset branch below.
        Set<Long> remainingRunIds = filterRunIds(runEntityStatusBars, runIds, iterationRunIds);

        //runs still without a status bar get one built from their dataset iteration counts
        if (CollectionUtils.isNotEmpty(remainingRunIds)) {
            Set<DatasetKey> datasetKeys = remainingRunIds.stream()
                    .map(testRunId -> DatasetKey.of(testRunId, DatasetEntityType.TEST_RUN))
                    .collect(Collectors.toSet());

            if (CollectionUtils.isNotEmpty(datasetKeys)) {
                Set<IterationStatusBar> iterationStatusBars = buildIterationStatusBars(datasetKeys);

                // Each bar is keyed by its own run id. Runs without a dataset count entry, or
                // whose bar builder returned null, stay absent.
                iterationStatusBars.forEach((status) -> runEntityStatusBars.put(status.getTestRunId(), status.getExecStatusBarBean()));
            }
        }

        return runEntityStatusBars;
    }

    @NotNull
    private Set<IterationStatusBar> buildIterationStatusBars(Set<DatasetKey> datasetKeys) {
        return datasetManager.getIterationCounts(datasetKeys)
                .getCounts()
                .entrySet()
                .stream()
                .map(entry -> buildIterationStatusBar(entry.getKey().getEntityId(), entry.getValue()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @NotNull
    private Set<Long> filterRunIds(DatasetStatusMap runEntityStatusBars, Set<Long> runIds, Set<Long> iterationRunIds) {
        return runIds.stream()
                .filter(runId -> iterationRunIds.contains(runId) || !runEntityStatusBars.containsKey(runId))
                .collect(Collectors.toSet());
    }

    private Set<Long> findIterationDatasetIds(Map<Long, List<TestRunStatusRecord>> statusRecords) {
        return statusRecords.entrySet()
                .stream()
                .filter(entry -> hasParameterizedIterations(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Sums the record counts of one run and passes the total to DataDrivenTestChecks.isDataDriven.
     */
    private boolean hasParameterizedIterations(List<TestRunStatusRecord> statusRecords) {
        return DataDrivenTestChecks.isDataDriven(statusRecords.stream().mapToInt(TestRunStatusRecord::getCount).sum());
    }

    @Nullable
    private IterationStatusBar buildIterationStatusBar(Long testRunId, DatasetIterationCount count) {
        if(DataDrivenTestChecks.isDataDriven(count.getCount())) {
            // A zero dataset count falls back to counting the Examples rows of a Cucumber run's
            // definition, at the run's test version.
            if (count.getCount() == 0) {
                TestRunManager testRunManager =
                        ComponentAccessor.getOSGiComponentInstanceOfType(TestRunManager.class);

                // A run id that no longer resolves, or a run that is not a Cucumber run, gives no
                // bar.
                Optional<TestRun> testRun = testRunManager.findTestRunOptionalById(testRunId.intValue());

                if (testRun.isPresent() && testRunManager.isCucumberTestRun(testRun.get())) {
                    MutableIssue testIssue = issueManager.getIssueObject(testRun.get().getTestIssueId());

                    int testVersionId = testRunManager.getTestVersionId(testRun.get());
                    int scenarioCount = cucumberDefinitionManager.countExampleRowsOfIssue(testIssue, testVersionId);

                    // A definition with one Examples row or none gives no bar.
                    return scenarioCount > 1 ?
                            buildFixedIterationStatusBar(testRunId, scenarioCount) :
                            null;
                }
            }

            return null;
        }

        return buildFixedIterationStatusBar(testRunId, count.getCount());
    }

    private static IterationStatusBar buildFixedIterationStatusBar(Long testRunId, int count) {
        TestExecStatusBean statusBean = new TestExecStatusBean(NativeTestRunStatus.TODO, null, count, 100.0);
        ExecStatusBarBean statusBarBean = new ExecStatusBarBean(count, Collections.singletonList(statusBean));

        return new IterationStatusBar(testRunId, statusBarBean);
    }

    /**
     * Lists each record's status repeated by its count. Records whose status id is unknown
     * contribute nothing, so the bar's total can be lower than the summed record counts.
     */
    private Pair<Long, List<TestRunStatus>> pairRunStatuses(Long testRunId, List<TestRunStatusRecord> statusRecord) {
        Stream<TestRunStatus> statusStream = statusRecord.stream()
                .flatMap(this::expandStatuses);
        List<TestRunStatus> collectedStatuses = statusStream.collect(Collectors.toList());
        return Pair.of(testRunId, collectedStatuses);
    }

    /**
     * A record with count 3 for a known status yields that status three times, and the status is
     * looked up by id once per record.
     */
    private Stream<TestRunStatus> expandStatuses(TestRunStatusRecord record) {
        TestRunStatus status = testStatusManager.findStatusById(record.getStatusId());

        if (status == null) {
            logger.debug("Could find test status {}", record.getStatusId());
            return Stream.empty();
        }

        Supplier<TestRunStatus> supplier = () -> status;

        return Stream.generate(supplier)
                .limit(record.getCount());
    }
}
