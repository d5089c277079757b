package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Iterables;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.beans.TestMementoBean;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.ActivityItem;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TTWorklog;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestRunValidationResult;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.repository.seq.CachedTestRunSequenceProvider;
import com.soldara.raven.repository.testrun.TestRunBatchCreation;
import com.soldara.raven.repository.testrun.TestRunCreation;
import com.soldara.raven.repository.testrun.TestRunLookupParams;
import com.soldara.raven.service.DefectReference;
import com.soldara.raven.statuses.NativeTestRunStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs are stored through ActiveObjects. Creation and reranking go through atomically or
 * runAtomically, which this class has as an AtomicityLockProvider with the lock from
 * getAtomicityLock.
 */
public class TestRunRepositoryImpl implements TestRunRepository, AtomicityLockProvider {

    /**
     * IN lists are split into chunks of at most this many values. For example 2500 ids make three
     * queries of 1000, 1000 and 500 values.
     */
    private static final int IN_BATCH = 1_000;
    /**
     * The ARCHIVED value of archived rows. New runs are written with "N".
     */
    private static final String ARCHIVED = "Y";
    private static final String BY_RUN = "TEST_RUN_ID = ?";
    private static final String BY_EXEC = "TEST_EXEC_ISSUE = ?";
    /**
     * Defects of the run itself; rows with a step result belong to that step.
     */
    private static final String RUN_LEVEL = BY_RUN + " AND TEST_STEP_RESULT_ID IS NULL";
    /**
     * Ties in rank are broken by id, so the order is the same on every call.
     */
    private static final String BY_RANK = "RANK ASC, ID ASC";
    /**
     * Runs without an execution come first, then execution id, rank and id.
     */
    private static final Comparator<TestRun> EXEC_RANK_ORDER = Comparator
            .comparing(TestRun::getTestExecIssue, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparingInt(TestRun::getRank).thenComparingInt(TestRun::getID);

    private final ActiveObjects activeObjects;
    private final CachedTestRunSequenceProvider sequenceProvider;
    private final ClusterLock atomicityLock;
    /**
     * Pending work logs live only in this instance's memory and are lost on restart.
     */
    private final Map<Long, List<Long>> pendingWorklogs = new ConcurrentHashMap<>();

    public TestRunRepositoryImpl(ActiveObjects activeObjects, ClusterLockService lockService,
            CachedTestRunSequenceProvider sequenceProvider) {
        this.activeObjects = activeObjects;
        this.sequenceProvider = sequenceProvider;
        // The lock name comes from the class name, so every node asks for the same lock.
        this.atomicityLock = lockService.getLockForName(TestRunRepositoryImpl.class.getName() + ".atomicityLock");
    }

    @Override
    public ClusterLock getAtomicityLock() {
        return atomicityLock;
    }

    // runs

    @Override
    public TestRun findById(int id) {
        return activeObjects.get(TestRun.class, id);
    }

    @Override
    public TestRun findByExecutionAndTest(long testExecIssueId, long testIssueId) {
        // With duplicate runs, the one with the lowest id is returned.
        TestRun[] runs = activeObjects.find(TestRun.class,
                Query.select().where(BY_EXEC + " AND TEST_ISSUE_ID = ?", testExecIssueId, testIssueId).order("ID ASC"));
        return runs.length == 0 ? null : runs[0];
    }

    @Override
    public List<TestRun> findAllByExecutionAndTest(Long testExecIssueId, Long testIssueId) {
        // A null test id needs IS NULL, since "= ?" with null matches no row in SQL.
        Query query = testIssueId == null
                ? Query.select().where(BY_EXEC + " AND TEST_ISSUE_ID IS NULL", testExecIssueId)
                : Query.select().where(BY_EXEC + " AND TEST_ISSUE_ID = ?", testExecIssueId, testIssueId);
        return Arrays.asList(activeObjects.find(TestRun.class, query.order("ID ASC")));
    }

    @Override
    public List<TestRun> findByExecution(long testExecIssueId, ArchiveFilterMode archiveFilter) {
        // The archive parameter goes after the execution id, in the order of the placeholders.
        return find(archived(BY_EXEC, archiveFilter), BY_RANK, withArchived(archiveFilter, testExecIssueId));
    }

    @Override
    public List<TestRun> findByExecutionPaged(long testExecIssueId, Integer limit, Integer offset, boolean guaranteeOffset) {
        return findPaged(Collections.singletonList(testExecIssueId), limit, offset, guaranteeOffset);
    }

    @Override
    public List<TestRun> findByExecutionsPaged(List<Long> testExecIssueIds, Integer limit, Integer offset, boolean guaranteeOffset) {
        return findPaged(testExecIssueIds, limit, offset, guaranteeOffset);
    }

    private List<TestRun> findPaged(List<Long> testExecIssueIds, Integer limit, Integer offset, boolean guaranteeOffset) {
        // No executions: an empty list without a query, as an empty IN list is not valid SQL.
        if (testExecIssueIds == null || testExecIssueIds.isEmpty()) {
            return Collections.emptyList();
        }
        // A stable order (ties broken by id) keeps the pages from overlapping.
        Query query = Query.select().where("TEST_EXEC_ISSUE IN (" + placeholders(testExecIssueIds.size()) + ")",
                testExecIssueIds.toArray()).order(guaranteeOffset ? "TEST_EXEC_ISSUE ASC, " + BY_RANK : "TEST_EXEC_ISSUE ASC, RANK ASC");
        if (limit != null && limit > 0) {
            query = query.limit(limit);
        }
        if (offset != null && offset > 0) {
            query = query.offset(offset);
        }
        return Arrays.asList(activeObjects.find(TestRun.class, query));
    }

    @Override
    public List<TestRun> findByExecutions(Collection<Long> testExecIssueIds, Collection<Long> testIssueIds,
            ArchiveFilterMode archiveFilter) {
        // A null test collection means no filter; an empty one matches nothing. Results are sorted
        // in memory because chunked queries come back without an order.
        Set<Long> tests = testIssueIds == null ? null : new HashSet<>(testIssueIds);
        return findIn(TestRun.class, "TEST_EXEC_ISSUE", testExecIssueIds, archived(null, archiveFilter),
                withArchived(archiveFilter)).stream()
                .filter(run -> tests == null || tests.contains(run.getTestIssueId()))
                .sorted(EXEC_RANK_ORDER)
                .collect(Collectors.toList());
    }

    @Override
    public List<TestRun> findTestRuns(long testExecIssueId, Long... testIssueIds) {
        // The execution condition is added to every chunk, and its parameter after the chunk's
        // ids.
        return sorted(findIn(TestRun.class, "TEST_ISSUE_ID", Arrays.asList(testIssueIds), BY_EXEC, testExecIssueId));
    }

    @Override
    public List<TestRun> findByExecutionAndIds(Issue testExecution, Set<Long> testRunIds) {
        // The run ids are narrowed to int to match the ID column.
        return sorted(findIn(TestRun.class, "ID", toInts(testRunIds), BY_EXEC, testExecution.getId()));
    }

    @Override
    public List<Long> findIdsByExecution(long testExecIssueId) {
        // Only the ID column is loaded.
        return Arrays.stream(activeObjects.find(TestRun.class,
                Query.select("ID").where(BY_EXEC, testExecIssueId).order(BY_RANK)))
                .map(run -> (long) run.getID())
                .collect(Collectors.toList());
    }

    @Override
    public int countByExecution(long testExecIssueId) {
        return activeObjects.count(TestRun.class, BY_EXEC, testExecIssueId);
    }

    @Override
    public List<TestRun> findByRank(long testExecIssueId, int rank) {
        return find(BY_EXEC + " AND RANK = ?", "ID ASC", testExecIssueId, rank);
    }

    @Override
    public int countByRank(long testExecIssueId, int rank) {
        return activeObjects.count(TestRun.class, BY_EXEC + " AND RANK = ?", testExecIssueId, rank);
    }

    @Override
    public List<TestRun> findByTestFiltered(Long testIssueId, ArchiveFilterMode archiveFilter) {
        return find(archived("TEST_ISSUE_ID = ?", archiveFilter), "ID ASC", withArchived(archiveFilter, testIssueId));
    }

    @Override
    public List<TestRun> findByTestVersion(Long testIssueId, Integer testVersionId) {
        return find("TEST_ISSUE_ID = ? AND TEST_VERSION_ID = ?", "ID ASC", testIssueId, testVersionId);
    }

    @Override
    public List<TestRun> findByTests(Long[] testIssueIds, ArchiveFilterMode archiveFilter) {
        // No query for a null or empty array.
        if (ArrayUtils.isEmpty(testIssueIds)) {
            return Collections.emptyList();
        }
        return findIn(TestRun.class, "TEST_ISSUE_ID", Arrays.asList(testIssueIds), archived(null, archiveFilter),
                withArchived(archiveFilter));
    }

    @Override
    public List<TestRun> findAllByIds(Collection<Long> testRunIds) {
        // No order; the rows come back chunk by chunk.
        return findIn(TestRun.class, "ID", toInts(testRunIds), null);
    }

    @Override
    public List<TestRun> findAll() {
        return Arrays.asList(activeObjects.find(TestRun.class));
    }

    @Override
    public int count() {
        return activeObjects.count(TestRun.class, Query.select());
    }

    @Override
    public int countWithAssignee() {
        return activeObjects.count(TestRun.class, Query.select().where("ASSIGNEE IS NOT NULL"));
    }

    @Override
    public List<TestRun> findByStatus(int statusId, ArchiveFilterMode archiveFilter) {
        return find(archived("STATUS = ?", archiveFilter), "ID ASC", withArchived(archiveFilter, statusId));
    }

    @Override
    public List<TestRun> findByTestAndDateRange(Long testIssueId, Integer statusId, Date startDate, Date endDate) {
        // Each clause adds its parameter in the order of its placeholder. Both date bounds are
        // inclusive; a null bound is left out.
        StringBuilder where = new StringBuilder("TEST_ISSUE_ID = ?");
        List<Object> params = new ArrayList<>(Collections.singletonList(testIssueId));
        if (statusId != null) {
            where.append(" AND STATUS = ?");
            params.add(statusId);
        }
        if (startDate != null) {
            where.append(" AND FINISH_DATE >= ?");
            params.add(startDate);
        }
        if (endDate != null) {
            where.append(" AND FINISH_DATE <= ?");
            params.add(endDate);
        }
        return find(where.toString(), "ID ASC", params.toArray());
    }

    @Override
    public List<TestRun> findByIssuePairs(List<Pair<Long, Long>> testExecAndTestIds) {
        List<TestRun> result = new ArrayList<>();
        // A pair can add two parameters, so chunks of 500 pairs keep a query to at most 1000
        // parameters. For example 600 pairs make chunks of 500 and 100.
        for (List<Pair<Long, Long>> chunk : Iterables.partition(testExecAndTestIds, IN_BATCH / 2)) {
            List<String> conditions = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (Pair<Long, Long> pair : chunk) {
                // A null side is written as IS NULL and adds no parameter.
                conditions.add("(" + pairCondition("TEST_EXEC_ISSUE", pair.getLeft(), params) + " AND "
                        + pairCondition("TEST_ISSUE_ID", pair.getRight(), params) + ")");
            }
            // Each chunk is ordered by id, but the whole list is not.
            result.addAll(find(String.join(" OR ", conditions), "ID ASC", params.toArray()));
        }
        return result;
    }

    private static String pairCondition(String column, Long value, List<Object> params) {
        if (value == null) {
            return column + " IS NULL";
        }
        params.add(value);
        return column + " = ?";
    }

    @Override
    public boolean hasDuplicates() {
        Set<Pair<Long, Long>> seen = new HashSet<>();
        // Only the three columns are loaded. The scan stops at the first repeated (execution,
        // test) pair, nulls included.
        for (TestRun run : activeObjects.find(TestRun.class, Query.select("ID, TEST_EXEC_ISSUE, TEST_ISSUE_ID"))) {
            if (!seen.add(Pair.of(run.getTestExecIssue(), run.getTestIssueId()))) {
                return true;
            }
        }
        return false;
    }

    // creation, change, deletion

    @Override
    public Pair<TestRun, Boolean> create(TestRunCreation creation) {
        // The rank is taken inside the lock, together with the check for an existing run.
        return atomically(() -> createRun(creation, nextRank(creation.getTestExecIssueId())));
    }

    @Override
    public List<Pair<TestRun, Boolean>> createAll(Long testExecIssueId, List<TestRunCreation> creations) {
        return atomically(() -> createRuns(testExecIssueId, creations));
    }

    @Override
    public List<Pair<TestRun, Boolean>> createBatch(TestRunBatchCreation creation) {
        return atomically(() -> createRuns(creation.getTestExecIssueId(), creation.toCreations()));
    }

    private List<Pair<TestRun, Boolean>> createRuns(Long testExecIssueId, List<TestRunCreation> creations) {
        // The next rank is read once. Only created runs move it on, so a test that already has a
        // run leaves no gap. For example, from rank 5, three creations where the second one exists
        // give ranks 5 and 6.
        int rank = nextRank(testExecIssueId);
        List<Pair<TestRun, Boolean>> result = new ArrayList<>();
        for (TestRunCreation creation : creations) {
            Pair<TestRun, Boolean> created = createRun(creation, rank);
            if (created.getRight()) {
                rank++;
            }
            result.add(created);
        }
        return result;
    }

    private Pair<TestRun, Boolean> createRun(TestRunCreation creation, int rank) {
        // One run per test and execution: an existing run is returned unchanged, with false.
        TestRun existing = findByExecutionAndTest(creation.getTestExecIssueId(), creation.getTestIssueId());
        if (existing != null) {
            return Pair.of(existing, false);
        }
        TestRun run = activeObjects.create(TestRun.class,
                new DBParam("TEST_EXEC_ISSUE", creation.getTestExecIssueId()),
                new DBParam("TEST_ISSUE_ID", creation.getTestIssueId()),
                new DBParam("TEST_ISSUE", creation.getTestIssueKey()),
                new DBParam("RANK", rank),
                new DBParam("STATUS", NativeTestRunStatus.TODO.getId()),
                new DBParam("ASSIGNEE", creation.getAssignee()),
                new DBParam("CREATED_DATE", new Date()),
                new DBParam("TEST_VERSION_ID", creation.getTestVersionId()),
                new DBParam("ARCHIVED", "N"));
        return Pair.of(run, true);
    }

    private int nextRank(Long testExecIssueId) {
        return sequenceProvider.next(testExecIssueId);
    }

    @Override
    public Pair<TestRun, Boolean> findOrCreate(TestRunLookupParams params) {
        // The lookup gives no key and no assignee.
        return atomically(() -> createRun(new TestRunCreation(params.getTestExecutionIssueId(), params.getTestIssueId(),
                null, params.getTestVersionId(), null), nextRank(params.getTestExecutionIssueId())));
    }

    @Override
    public TestRun createFromBean(long testExecIssueId, long testIssueId, TestRunBean bean) {
        // Only the run is returned, whether created or existing.
        return atomically(() -> createFromBeanInternal(testExecIssueId, testIssueId, bean)).getLeft();
    }

    @Override
    public List<Pair<TestRun, Boolean>> createFromBeans(long testExecIssueId, Set<TestRunBean> beans) {
        return atomically(() -> beans.stream()
                .map(bean -> createFromBeanInternal(testExecIssueId, bean.getTestIssueId(), bean))
                .collect(Collectors.toList()));
    }

    private Pair<TestRun, Boolean> createFromBeanInternal(long testExecIssueId, long testIssueId, TestRunBean bean) {
        TestRun existing = findByExecutionAndTest(testExecIssueId, testIssueId);
        if (existing != null) {
            return Pair.of(existing, false);
        }
        TestRun run = activeObjects.create(TestRun.class,
                new DBParam("TEST_EXEC_ISSUE", testExecIssueId),
                new DBParam("TEST_ISSUE_ID", testIssueId),
                new DBParam("RANK", bean.getRank() > 0 ? bean.getRank() : nextRank(testExecIssueId)),
                new DBParam("STATUS", bean.getStatus()),
                new DBParam("ASSIGNEE", bean.getAssignee()),
                new DBParam("USER", bean.getUser()),
                new DBParam("COMMENT", bean.getComment()),
                new DBParam("CREATED_DATE", bean.safeGetCreatedDate().orElseGet(Date::new)),
                new DBParam("START_DATE", bean.getStartedDate()),
                new DBParam("FINISH_DATE", bean.getFinishDate()),
                new DBParam("TEST_VERSION_ID", bean.getTestVersionId() > 0 ? bean.getTestVersionId() : null),
                new DBParam("ARCHIVED", "N"));
        return Pair.of(run, true);
    }

    @Override
    public void update(TestRun testRun) {
        testRun.save();
    }

    @Override
    public void updateStatus(int testRunId, int statusId) {
        TestRun run = findById(testRunId);
        if (run != null) {
            run.setStatus(statusId);
            run.save();
        }
    }

    @Override
    public List<TestRun> replaceStatus(int newStatusId, int oldStatusId) {
        // No archive filter: archived runs change too. The changed runs are returned.
        List<TestRun> runs = find("STATUS = ?", "ID ASC", oldStatusId);
        for (TestRun run : runs) {
            run.setStatus(newStatusId);
            run.save();
        }
        return runs;
    }

    @Override
    public void setRank(TestRun testRun, int rank) {
        runAtomically(() -> {
            // The other runs of the execution in rank order. The moved run is matched by id.
            List<TestRun> runs = findAllByExecution(testRun.getTestExecIssue()).stream()
                    .filter(run -> run.getID() != testRun.getID())
                    .collect(Collectors.toCollection(ArrayList::new));
            // The rank is clamped to the list. With four other runs, rank 0 puts the run first,
            // rank 3 at index 2, and rank 10 last, giving rank 5.
            runs.add(Math.max(0, Math.min(rank - 1, runs.size())), testRun);
            renumber(runs);
        });
    }

    @Override
    public void rerank(List<TestRun> testRunsOrdered, long testExecIssueId) {
        // The given list is renumbered as it is.
        runAtomically(() -> renumber(testRunsOrdered));
    }

    @Override
    public void rerankAll(long testExecIssueId) {
        runAtomically(() -> renumber(findAllByExecution(testExecIssueId)));
    }

    private static void renumber(List<TestRun> runs) {
        for (int i = 0; i < runs.size(); i++) {
            TestRun run = runs.get(i);
            // Only runs whose rank changes are saved.
            if (run.getRank() != i + 1) {
                run.setRank(i + 1);
                run.save();
            }
        }
    }

    @Override
    public void delete(TestRun testRun) {
        deleteAll(Collections.singletonList(testRun));
    }

    @Override
    public void deleteAll(List<TestRun> testRuns) {
        if (testRuns == null || testRuns.isEmpty()) {
            return;
        }
        List<Integer> runIds = testRuns.stream().map(TestRun::getID).collect(Collectors.toList());
        // Memento and timer ids are read from the runs before the runs are deleted.
        List<Integer> mementoIds = testRuns.stream().map(TestRun::getTestMemento).filter(Objects::nonNull)
                .map(TestMemento::getID).collect(Collectors.toList());
        List<Integer> timerIds = testRuns.stream().map(TestRun::getTimeTracking).filter(Objects::nonNull)
                .map(TimeTracking::getID).collect(Collectors.toList());

        // Child rows are deleted before their parents. Ids for each level are read before that
        // level is deleted, as the rows are gone afterwards.
        List<Integer> entryIds = ids(findIn(ActivityEntry.class, "TEST_RUN_ID", runIds, null));
        deleteIn(ActivityItem.class, "ACTIVITY_ENTRY_ID", entryIds);
        deleteIn(ActivityEntry.class, "TEST_RUN_ID", runIds);
        deleteIn(TestRunDefect.class, "TEST_RUN_ID", runIds);
        List<Integer> stepMementoIds = ids(findIn(TestStepMemento.class, "TEST_RUN_ID", runIds, null));
        // Custom field mementos go before the step mementos they hang on.
        deleteIn(CustomFieldMemento.class, CustomFieldMemento.TEST_STEP_MEMENTO_ID, stepMementoIds);
        deleteIn(TestStepResult.class, "TEST_RUN_ID", runIds);
        deleteIn(TestStepMemento.class, "TEST_RUN_ID", runIds);
        List<Integer> exampleIds = ids(findIn(TestExampleResult.class, "TEST_RUN_ID", runIds, null));
        // Example steps go before their example results.
        deleteIn(TestExampleStep.class, "TEST_EXAMPLE_RESULT_ID", exampleIds);
        deleteIn(TestExampleResult.class, "TEST_RUN_ID", runIds);
        deleteIn(TestRunResult.class, "TEST_RUN_ID", runIds);
        deleteIn(PreCondResult.class, "TEST_RUN_ID", runIds);
        deleteIn(TestRunRequirement.class, "TEST_RUN_ID", runIds);
        deleteIn(TestRunValidationResult.class, "TEST_RUN_ID", runIds);
        // Runs are deleted before the test mementos and timers they point to.
        deleteIn(TestRun.class, "ID", runIds);
        deleteIn(TestMemento.class, "ID", mementoIds);
        // Work logs go before their timers.
        deleteIn(TTWorklog.class, "TIME_TRACKING_ID", timerIds);
        deleteIn(TimeTracking.class, "ID", timerIds);
    }

    @Override
    public void deleteByExecution(Long testExecIssueId) {
        deleteAll(findAllByExecution(testExecIssueId));
    }

    @Override
    public void deleteByTest(Long testIssueId) {
        deleteAll(findByTest(testIssueId));
    }

    // mementos

    @Override
    public TestMemento saveTestMemento(TestRun testRun, TestMementoBean bean) {
        // The type's legacy name when a type is set, otherwise the raw type value.
        String type = bean.getType() != null ? bean.getType().getLegacyName() : bean.getTypeValue();
        String cucumberType = bean.getCucumberType() == null ? null : bean.getCucumberType().name();
        TestMemento memento = testRun.getTestMemento();
        if (memento == null) {
            memento = activeObjects.create(TestMemento.class,
                    new DBParam("KEY", bean.getKey()),
                    new DBParam("SUMMARY", bean.getSummary()),
                    new DBParam("TYPE", type),
                    new DBParam("CUCUMBER_TYPE", cucumberType),
                    new DBParam("CUCUMBER_STEPS", bean.getCucumberSteps()),
                    new DBParam("GENERIC_PATH", bean.getGenericPath()));
            // The new memento is linked to the run, and the run is saved so the link is stored.
            testRun.setTestMemento(memento);
            testRun.save();
        } else {
            memento.setKey(bean.getKey());
            memento.setSummary(bean.getSummary());
            memento.setType(type);
            memento.setCucumberType(cucumberType);
            memento.setCucumberSteps(bean.getCucumberSteps());
            memento.setGenericPath(bean.getGenericPath());
            memento.save();
        }
        return memento;
    }

    @Override
    public void updateTestMemento(TestMemento testMemento) {
        testMemento.save();
    }

    @Override
    public void deleteTestMemento(int testRunId) {
        TestRun run = findById(testRunId);
        TestMemento memento = run == null ? null : run.getTestMemento();
        if (memento != null) {
            // The run is unlinked and saved before the memento is deleted, so it never points to a
            // removed row.
            run.setTestMemento(null);
            run.save();
            activeObjects.delete(memento);
        }
    }

    @Override
    public PreCondResult addPreConditionMemento(int testRunId, PreConditionMementoBean bean, int rank) {
        if (findById(testRunId) == null) {
            return null;
        }
        // A legacy type wins when given. Otherwise the type's legacy name is used; both null give
        // null.
        String type = bean.getLegacyType() != null || bean.getType() == null ? bean.getLegacyType()
                : bean.getType().getLegacyName();
        return activeObjects.create(PreCondResult.class,
                new DBParam("TEST_RUN_ID", testRunId),
                new DBParam("KEY", bean.getKey()),
                new DBParam("SUMMARY", bean.getSummary()),
                new DBParam("TYPE", type),
                new DBParam("CONDITIONS", bean.getConditions()),
                new DBParam("RANK", rank));
    }

    @Override
    public List<PreCondResult> getPreConditionResults(int testRunId) {
        return Arrays.asList(activeObjects.find(PreCondResult.class, Query.select().where(BY_RUN, testRunId).order(BY_RANK)));
    }

    @Override
    public long countTestRunResults(int testRunId) {
        return activeObjects.count(PreCondResult.class, BY_RUN, testRunId);
    }

    @Override
    public void deletePreConditionMementos(int testRunId) {
        activeObjects.deleteWithSQL(PreCondResult.class, BY_RUN, testRunId);
    }

    // defects

    @Override
    public TestRunDefect addDefect(int testRunId, long defectIssueId) {
        return addDefect(testRunId, defectIssueId, null);
    }

    @Override
    public TestRunDefect addRemoteDefect(int testRunId, String appId, Long defectIssueId) {
        return addDefect(testRunId, defectIssueId, appId);
    }

    private TestRunDefect addDefect(int testRunId, Long defectIssueId, String appId) {
        if (findById(testRunId) == null) {
            return null;
        }
        // The duplicate check uses run-level defects. Objects.equals treats two null application
        // ids, meaning local defects, as equal.
        boolean exists = findDefects(testRunId).stream()
                .anyMatch(defect -> Objects.equals(defect.getDefectIssue(), defectIssueId)
                        && Objects.equals(defect.getAppId(), appId));
        if (exists) {
            return null;
        }
        return activeObjects.create(TestRunDefect.class, new DBParam("TEST_RUN_ID", testRunId),
                new DBParam("DEFECT_ISSUE", defectIssueId), new DBParam("APP_ID", appId));
    }

    @Override
    public List<TestRunDefect> findDefects(int testRunId) {
        return findDefects(RUN_LEVEL, testRunId);
    }

    @Override
    public List<TestRunDefect> getDefects(int testRunId) {
        return findDefects(BY_RUN, testRunId);
    }

    @Override
    public List<TestRunDefect> findLocalDefects(int testRunId) {
        return findDefects(RUN_LEVEL + " AND APP_ID IS NULL", testRunId);
    }

    @Override
    public List<TestRunDefect> findRemoteDefects(int testRunId) {
        return findDefects(RUN_LEVEL + " AND APP_ID IS NOT NULL", testRunId);
    }

    @Override
    public List<TestRunDefect> findByAppId(int testRunId, String appId) {
        return findDefects(RUN_LEVEL + " AND APP_ID = ?", testRunId, appId);
    }

    private List<TestRunDefect> findDefects(String where, Object... params) {
        return Arrays.asList(activeObjects.find(TestRunDefect.class, Query.select().where(where, params).order("ID ASC")));
    }

    @Override
    public List<TestRunDefect> findByTestRunIds(Integer[] testRunIds) {
        // A null array gives an empty list.
        return testRunIds == null ? Collections.emptyList()
                : findIn(TestRunDefect.class, "TEST_RUN_ID", Arrays.asList(testRunIds), null);
    }

    @Override
    public List<TestRunDefect> findAllDefects() {
        return Arrays.asList(activeObjects.find(TestRunDefect.class));
    }

    @Override
    public Set<Long> findDefectIssueIds() {
        // Only local defects; rows without an issue are dropped.
        return Arrays.stream(activeObjects.find(TestRunDefect.class,
                Query.select("ID, DEFECT_ISSUE").where("APP_ID IS NULL")))
                .map(TestRunDefect::getDefectIssue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public List<TestRunDefect> findByDefectIssues(List<Long> defectIssueIds) {
        return findIn(TestRunDefect.class, "DEFECT_ISSUE", defectIssueIds, "APP_ID IS NULL");
    }

    @Override
    public Set<Long> findTestRunIdsByDefectIssues(List<Long> defectIssueIds) {
        return findByDefectIssues(defectIssueIds).stream()
                .map(TestRunDefect::getTestRun)
                .filter(Objects::nonNull)
                .map(run -> (long) run.getID())
                .collect(Collectors.toSet());
    }

    @Override
    public Set<DefectReference> findDefectReferences(List<Long> testRunIds) {
        return findIn(TestRunDefect.class, "TEST_RUN_ID", toInts(testRunIds), null).stream()
                .map(defect -> new DefectReference(defect.getAppId(), defect.getDefectIssue()))
                .collect(Collectors.toSet());
    }

    @Override
    public void removeDefects(int testRunId, Long[] defectIssueIds) {
        if (ArrayUtils.isEmpty(defectIssueIds)) {
            return;
        }
        List<Long> ids = Arrays.asList(defectIssueIds);
        // Only local run-level defects whose issue is in the array are removed.
        TestRunDefect[] defects = findLocalDefects(testRunId).stream()
                .filter(defect -> ids.contains(defect.getDefectIssue()))
                .toArray(TestRunDefect[]::new);
        // No delete call when nothing matched.
        if (defects.length > 0) {
            activeObjects.delete(defects);
        }
    }

    @Override
    public void removeRemoteDefect(int testRunId, Long defectIssueId, String appId) {
        // APP_ID = ? needs a non-null application id to match a row.
        activeObjects.deleteWithSQL(TestRunDefect.class, RUN_LEVEL + " AND DEFECT_ISSUE = ? AND APP_ID = ?",
                testRunId, defectIssueId, appId);
    }

    @Override
    public void deleteDefects(int testRunId) {
        activeObjects.deleteWithSQL(TestRunDefect.class, RUN_LEVEL, testRunId);
    }

    @Override
    public void deleteByDefectIssue(Long defectIssueId) {
        activeObjects.deleteWithSQL(TestRunDefect.class, "DEFECT_ISSUE = ? AND APP_ID IS NULL", defectIssueId);
    }

    // timers

    @Override
    public TimeTracking getTimeTracking(int timeTrackingId) {
        return activeObjects.get(TimeTracking.class, timeTrackingId);
    }

    @Override
    public void addWorklog(TimeTracking timeTracking, Long worklogId) {
        activeObjects.create(TTWorklog.class, new DBParam("TIME_TRACKING_ID", timeTracking.getID()),
                new DBParam("WORK_LOG_ID", worklogId));
    }

    @Override
    public void addPendingWorklog(Long oldTimeTrackingId, Long worklogId) {
        // computeIfAbsent is atomic on a ConcurrentHashMap, and the CopyOnWriteArrayList takes
        // adds from several threads.
        pendingWorklogs.computeIfAbsent(oldTimeTrackingId, id -> new CopyOnWriteArrayList<>()).add(worklogId);
    }

    @Override
    public List<Long> getPendingWorklogs(Long oldTimeTrackingId) {
        // The entry is removed, so a second call gives an empty list. A copy is returned.
        List<Long> worklogs = pendingWorklogs.remove(oldTimeTrackingId);
        return worklogs == null ? Collections.emptyList() : new ArrayList<>(worklogs);
    }

    // activity

    @Override
    public List<ActivityEntry> findActivityEntries(int testRunId, int limit, RunNodeType order) {
        // A limit of 0 or less gives every entry.
        Query query = Query.select().where(BY_RUN, testRunId).order("ID " + (order == RunNodeType.DESC ? "DESC" : "ASC"));
        if (limit > 0) {
            query = query.limit(limit);
        }
        return Arrays.asList(activeObjects.find(ActivityEntry.class, query));
    }

    @Override
    public List<ActivityItem> findActivityItems(int activityEntryId) {
        return Arrays.asList(activeObjects.find(ActivityItem.class,
                Query.select().where("ACTIVITY_ENTRY_ID = ?", activityEntryId).order("ID ASC")));
    }

    // queries

    private List<TestRun> find(String where, String order, Object... params) {
        return Arrays.asList(activeObjects.find(TestRun.class, Query.select().where(where, params).order(order)));
    }

    private static List<TestRun> sorted(List<TestRun> runs) {
        return runs.stream().sorted(EXEC_RANK_ORDER).collect(Collectors.toList());
    }

    /**
     * The condition with the archive filter added (the condition may be null).
     */
    private static String archived(String where, ArchiveFilterMode archiveFilter) {
        // Not archived includes NULL, since "<> ?" is not true for NULL in SQL.
        // ARCHIVED_ENTITIES_ONLY matches only the archived value.
        String archive = archiveFilter == ArchiveFilterMode.ARCHIVED_ENTITIES_ONLY ? "ARCHIVED = ?"
                : archiveFilter == ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY ? "(ARCHIVED IS NULL OR ARCHIVED <> ?)" : null;
        if (archive == null) {
            return where;
        }
        return where == null ? archive : where + " AND " + archive;
    }

    private static Object[] withArchived(ArchiveFilterMode archiveFilter, Object... params) {
        // With no filter, no parameter is added, matching archived(), which then adds no
        // placeholder.
        return archiveFilter == null || archiveFilter == ArchiveFilterMode.NO_FILTER ? params : ArrayUtils.add(params, ARCHIVED);
    }

    private static List<Integer> toInts(Collection<Long> ids) {
        // Null ids are skipped. Values are narrowed to int.
        return ids == null ? Collections.emptyList()
                : ids.stream().filter(Objects::nonNull).map(Long::intValue).collect(Collectors.toList());
    }

    private static List<Integer> ids(List<? extends Entity> entities) {
        return entities.stream().map(Entity::getID).collect(Collectors.toList());
    }

    private static String placeholders(int count) {
        // For example 3 gives "?, ?, ?".
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * The rows whose column is one of the values (in batches), and that meet the condition when it
     * is not null.
     */
    private <T extends RawEntity<K>, K> List<T> findIn(Class<T> type, String column, Collection<?> values,
            String where, Object... params) {
        // No query for null or empty values.
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> result = new ArrayList<>();
        for (List<?> chunk : Iterables.partition(values, IN_BATCH)) {
            // Chunk values come first, then the extra parameters, in the order of the
            // placeholders.
            String sql = column + " IN (" + placeholders(chunk.size()) + ")" + (where == null ? "" : " AND " + where);
            Object[] args = ArrayUtils.addAll(chunk.toArray(), params);
            result.addAll(Arrays.asList(activeObjects.find(type, Query.select().where(sql, args))));
        }
        return result;
    }

    private <K> void deleteIn(Class<? extends RawEntity<K>> type, String column, List<Integer> values) {
        // An empty list makes no query.
        for (List<Integer> chunk : Iterables.partition(values, IN_BATCH)) {
            activeObjects.deleteWithSQL(type, column + " IN (" + placeholders(chunk.size()) + ")", chunk.toArray());
        }
    }
}
