package com.soldara.raven.repository;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.beans.TestMementoBean;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.ActivityItem;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.repository.testrun.TestRunBatchCreation;
import com.soldara.raven.repository.testrun.TestRunCreation;
import com.soldara.raven.repository.testrun.TestRunLookupParams;
import com.soldara.raven.service.DefectReference;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The runs of tests in test executions, with their test and pre-condition mementos, defects,
 * timers and activity. Ranks start at 1 in each execution. The several spellings of an operation
 * are used by different callers.
 */
@RavenComponent
public interface TestRunRepository {

    /**
     * Order of activity entries by id.
     */
    enum RunNodeType {
        /**
         * Lowest id first.
         */
        ASC,
        DESC
    }

    // runs

    /**
     * The run with the id, or null.
     */
    TestRun findById(int id);

    /**
     * The run of the test in the execution, or null.
     */
    TestRun findByExecutionAndTest(long testExecIssueId, long testIssueId);

    /**
     * Every run of the test in the execution (more than one only when the data has duplicates).
     */
    List<TestRun> findAllByExecutionAndTest(Long testExecIssueId, Long testIssueId);

    /**
     * The runs of the execution by rank.
     */
    List<TestRun> findByExecution(long testExecIssueId, ArchiveFilterMode archiveFilter);

    /**
     * A page of the execution's runs by rank. A limit or offset that is null or 0 is not applied.
     * With guaranteeOffset, ties in rank are broken by id.
     */
    List<TestRun> findByExecutionPaged(long testExecIssueId, Integer limit, Integer offset, boolean guaranteeOffset);

    /**
     * The same over several executions, ordered by execution id, then by rank.
     */
    List<TestRun> findByExecutionsPaged(List<Long> testExecIssueIds, Integer limit, Integer offset, boolean guaranteeOffset);

    /**
     * The runs of the executions, of the given tests only when testIssueIds is not null.
     */
    List<TestRun> findByExecutions(Collection<Long> testExecIssueIds, Collection<Long> testIssueIds, ArchiveFilterMode archiveFilter);

    /**
     * The runs of the execution among the given tests, ordered by execution, rank and id.
     */
    List<TestRun> findTestRuns(long testExecIssueId, Long... testIssueIds);

    /**
     * The runs of the execution with the given run ids.
     */
    List<TestRun> findByExecutionAndIds(Issue testExecution, Set<Long> testRunIds);

    /**
     * The ids of the execution's runs, by rank.
     */
    List<Long> findIdsByExecution(long testExecIssueId);

    int countByExecution(long testExecIssueId);

    /**
     * The runs of the execution at the rank, by id; more than one when ranks clash.
     */
    List<TestRun> findByRank(long testExecIssueId, int rank);

    int countByRank(long testExecIssueId, int rank);

    /**
     * The runs of the test, by id.
     */
    List<TestRun> findByTestFiltered(Long testIssueId, ArchiveFilterMode archiveFilter);

    /**
     * The runs of the test at the test version, by id.
     */
    List<TestRun> findByTestVersion(Long testIssueId, Integer testVersionId);

    /**
     * A null or empty array gives an empty list.
     */
    List<TestRun> findByTests(Long[] testIssueIds, ArchiveFilterMode archiveFilter);

    /**
     * Null ids are skipped.
     */
    List<TestRun> findAllByIds(Collection<Long> testRunIds);

    List<TestRun> findAll();

    int count();

    /**
     * The number of test runs that have an assignee.
     */
    int countWithAssignee();

    /**
     * The runs with the status, by id.
     */
    List<TestRun> findByStatus(int statusId, ArchiveFilterMode archiveFilter);

    /**
     * Runs of the test finished in the range (either bound may be null), of the status when it is
     * not null.
     */
    List<TestRun> findByTestAndDateRange(Long testIssueId, Integer statusId, Date startDate, Date endDate);

    /**
     * The runs of the (execution id, test id) pairs.
     */
    List<TestRun> findByIssuePairs(List<Pair<Long, Long>> testExecAndTestIds);

    /**
     * Whether some test has more than one run in the same execution.
     */
    boolean hasDuplicates();

    // creation, change, deletion

    /**
     * The run (created, or the existing one of the test in the execution) and whether it was created.
     */
    Pair<TestRun, Boolean> create(TestRunCreation creation);

    /**
     * Creates the runs in the list's order with consecutive ranks from the next rank of the
     * execution. A test that already has a run gets that run, with false, and takes no rank.
     */
    List<Pair<TestRun, Boolean>> createAll(Long testExecIssueId, List<TestRunCreation> creations);

    /**
     * The same as createAll for the creations of the batch.
     */
    List<Pair<TestRun, Boolean>> createBatch(TestRunBatchCreation creation);

    /**
     * The run of the test in the execution, created without key or assignee when there is none.
     */
    Pair<TestRun, Boolean> findOrCreate(TestRunLookupParams params);

    /**
     * A new run with the values of the bean.
     */
    TestRun createFromBean(long testExecIssueId, long testIssueId, TestRunBean bean);

    /**
     * One pair per bean; a bean whose test already has a run gives that run with false.
     */
    List<Pair<TestRun, Boolean>> createFromBeans(long testExecIssueId, Set<TestRunBean> beans);

    /**
     * Writes the run's changes.
     */
    void update(TestRun testRun);

    /**
     * An unknown run id does nothing.
     */
    void updateStatus(int testRunId, int statusId);

    /**
     * Gives the runs of the old status the new one and returns them.
     */
    List<TestRun> replaceStatus(int newStatusId, int oldStatusId);

    /**
     * Moves the run to the rank, shifting the other runs of its execution.
     */
    void setRank(TestRun testRun, int rank);

    /**
     * Ranks the runs of the execution 1..n in the given order.
     */
    void rerank(List<TestRun> testRunsOrdered, long testExecIssueId);

    /**
     * Ranks the runs of the execution 1..n, keeping their order.
     */
    void rerankAll(long testExecIssueId);

    /**
     * Deletes the run with its mementos, results, defects, timer and activity.
     */
    void delete(TestRun testRun);

    /**
     * A null or empty list does nothing.
     */
    void deleteAll(List<TestRun> testRuns);

    void deleteByExecution(Long testExecIssueId);

    void deleteByTest(Long testIssueId);

    // mementos

    /**
     * Writes the test memento of the run (creating it when the run has none) and returns it.
     */
    TestMemento saveTestMemento(TestRun testRun, TestMementoBean bean);

    void updateTestMemento(TestMemento testMemento);

    /**
     * Unlinks and deletes the run's test memento; nothing when the run or its memento is missing.
     */
    void deleteTestMemento(int testRunId);

    /**
     * Null when the run is unknown. The rank is stored as given.
     */
    PreCondResult addPreConditionMemento(int testRunId, PreConditionMementoBean bean, int rank);

    /**
     * The pre-condition results of the run, by rank and then id.
     */
    List<PreCondResult> getPreConditionResults(int testRunId);

    /**
     * The number of pre-condition results of the run.
     */
    long countTestRunResults(int testRunId);

    void deletePreConditionMementos(int testRunId);

    // defects

    /**
     * Adds a local defect to the run; null when the run is unknown or already has it.
     */
    TestRunDefect addDefect(int testRunId, long defectIssueId);

    /**
     * Adds a defect of the application to the run; null when the run is unknown or already has the
     * defect for that application.
     */
    TestRunDefect addRemoteDefect(int testRunId, String appId, Long defectIssueId);

    /**
     * The defects of the run itself (not of its step results).
     */
    List<TestRunDefect> findDefects(int testRunId);

    /**
     * The defects of the run and of its step results.
     */
    List<TestRunDefect> getDefects(int testRunId);

    /**
     * The run-level defects without an application id.
     */
    List<TestRunDefect> findLocalDefects(int testRunId);

    /**
     * The run-level defects with an application id.
     */
    List<TestRunDefect> findRemoteDefects(int testRunId);

    List<TestRunDefect> findByAppId(int testRunId, String appId);

    /**
     * The defects of the runs and of their step results.
     */
    List<TestRunDefect> findByTestRunIds(Integer[] testRunIds);

    List<TestRunDefect> findAllDefects();

    Set<Long> findDefectIssueIds();

    /**
     * The local defect rows of the issues, from runs and step results.
     */
    List<TestRunDefect> findByDefectIssues(List<Long> defectIssueIds);

    Set<Long> findTestRunIdsByDefectIssues(List<Long> defectIssueIds);

    /**
     * The distinct (application id, defect issue) pairs of the runs and of their step results.
     */
    Set<DefectReference> findDefectReferences(List<Long> testRunIds);

    /**
     * Removes only local run-level defects of the issues. A null or empty array does nothing.
     */
    void removeDefects(int testRunId, Long[] defectIssueIds);

    void removeRemoteDefect(int testRunId, Long defectIssueId, String appId);

    /**
     * Deletes the defects of the run itself.
     */
    void deleteDefects(int testRunId);

    /**
     * Deletes the rows of a local defect issue from every run and step result.
     */
    void deleteByDefectIssue(Long defectIssueId);

    // timers

    TimeTracking getTimeTracking(int timeTrackingId);

    /**
     * Links the work log to the timer.
     */
    void addWorklog(TimeTracking timeTracking, Long worklogId);

    /**
     * Keeps a work log for a timer not imported yet (by the timer's id in the backup).
     */
    void addPendingWorklog(Long oldTimeTrackingId, Long worklogId);

    /**
     * The work logs kept for the timer, which are no longer kept afterwards.
     */
    List<Long> getPendingWorklogs(Long oldTimeTrackingId);

    // activity

    /**
     * The activity entries of the run in the order of their ids; limit 0 gives all.
     */
    List<ActivityEntry> findActivityEntries(int testRunId, int limit, RunNodeType order);

    /**
     * The items of the activity entry, by id.
     */
    List<ActivityItem> findActivityItems(int activityEntryId);

    // other spellings

    default TestRun getById(int id) {
        return findById(id);
    }

    default TestRun getTestRun(int id) {
        return findById(id);
    }

    default TestRun findByIssueIds(long testExecIssueId, long testIssueId) {
        return findByExecutionAndTest(testExecIssueId, testIssueId);
    }

    default TestRun findTestRun(long testExecIssueId, long testIssueId) {
        return findByExecutionAndTest(testExecIssueId, testIssueId);
    }

    default List<TestRun> findTestRunsByFilter(long testExecIssueId, ArchiveFilterMode archiveFilter) {
        return findByExecution(testExecIssueId, archiveFilter);
    }

    default List<TestRun> findAllByExecution(long testExecIssueId) {
        // NO_FILTER gives archived runs as well.
        return findByExecution(testExecIssueId, ArchiveFilterMode.NO_FILTER);
    }

    default List<TestRun> getTestRunsByExecution(long testExecIssueId) {
        return findAllByExecution(testExecIssueId);
    }

    default List<TestRun> findByTestExecId(Long testExecIssueId) {
        return findAllByExecution(testExecIssueId);
    }

    default List<TestRun> findByTestExecIssueId(Long testExecIssueId) {
        return findAllByExecution(testExecIssueId);
    }

    default int countByTestExecIssueId(Long testExecIssueId) {
        return countByExecution(testExecIssueId);
    }

    default boolean hasTestRuns(Long testExecIssueId) {
        // A null execution id gives false without a query.
        return testExecIssueId != null && countByExecution(testExecIssueId) > 0;
    }

    default List<TestRun> getTestRuns(List<Long> testExecIssueIds, Collection<Long> testIssueIds, ArchiveFilterMode archiveFilter) {
        return findByExecutions(testExecIssueIds, testIssueIds, archiveFilter);
    }

    default List<TestRun> findTestRuns(List<Long> testExecIssueIds, Collection<Long> testIssueIds, ArchiveFilterMode archiveFilter) {
        return findByExecutions(testExecIssueIds, testIssueIds, archiveFilter);
    }

    default List<TestRun> findByTestExecutionIds(List<Long> testExecIssueIds, Collection<Long> testIssueIds, ArchiveFilterMode archiveFilter) {
        return findByExecutions(testExecIssueIds, testIssueIds, archiveFilter);
    }

    default List<TestRun> getTestRunsByExecutionAndTests(long testExecIssueId, Long[] testIssueIds) {
        return findTestRuns(testExecIssueId, testIssueIds);
    }

    default List<TestRun> findByTest(Long testIssueId) {
        return findByTestFiltered(testIssueId, ArchiveFilterMode.NO_FILTER);
    }

    default List<TestRun> getTestRunsByTestId(Long testIssueId, ArchiveFilterMode archiveFilter) {
        return findByTestFiltered(testIssueId, archiveFilter);
    }

    default List<TestRun> getTestRunsByTestVersion(Long testIssueId, Integer testVersionId) {
        return findByTestVersion(testIssueId, testVersionId);
    }

    default List<TestRun> findByIds(Set<Long> testRunIds) {
        return findAllByIds(testRunIds);
    }

    default void save(TestRun testRun) {
        update(testRun);
    }

    default TestMemento createTestMemento(TestRun testRun, TestMementoBean bean) {
        return saveTestMemento(testRun, bean);
    }

    default TestMemento addTestMemento(int testRunId, TestMementoBean bean) {
        TestRun testRun = findById(testRunId);
        // Null when the run is unknown.
        return testRun == null ? null : saveTestMemento(testRun, bean);
    }

    default PreCondResult createPreConditionMemento(int testRunId, PreConditionMementoBean bean, int rank) {
        return addPreConditionMemento(testRunId, bean, rank);
    }

    default PreCondResult addPreConditionResult(int testRunId, PreConditionMementoBean bean, int rank) {
        return addPreConditionMemento(testRunId, bean, rank);
    }

    default List<PreCondResult> findPreConditions(int testRunId) {
        return getPreConditionResults(testRunId);
    }

    default TestRunDefect addTestRunDefect(int testRunId, long defectIssueId) {
        return addDefect(testRunId, defectIssueId);
    }

    default TestRunDefect addDefectWithAppId(int testRunId, String appId, Long defectIssueId) {
        return addRemoteDefect(testRunId, appId, defectIssueId);
    }

    default List<TestRunDefect> getDefectsForRunIds(Integer[] testRunIds) {
        return findByTestRunIds(testRunIds);
    }

    default List<TestRunDefect> findByDefectIssue(Long defectIssueId) {
        // Only local defect rows match.
        return findByDefectIssues(Collections.singletonList(defectIssueId));
    }

    default void assignWorklog(Long worklogId, TimeTracking timeTracking) {
        addWorklog(timeTracking, worklogId);
    }

    default List<ActivityItem> getActivityItems(int activityEntryId) {
        return findActivityItems(activityEntryId);
    }
}
