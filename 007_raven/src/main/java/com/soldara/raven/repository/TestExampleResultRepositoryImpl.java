package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Example row results stored with Active Objects, always read by table index, then rank.
 */
public class TestExampleResultRepositoryImpl implements TestExampleResultRepository {

    /**
     * Table index comes first, so the rows of one table stay together, ranked within it.
     */
    private static final String ORDER = "TEST_EXAMPLE_TABLE_INDEX ASC, TEST_EXAMPLE_RANK ASC";

    private final ActiveObjects activeObjects;

    public TestExampleResultRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public TestExampleResult create(int tableIndex, int rank, String row, TestRun testRun,
            TestRunResult testRunResult, int status, long duration) {
        return activeObjects.create(TestExampleResult.class,
                new DBParam("TEST_RUN_ID", testRun.getID()),
                new DBParam("TEST_RUN_RESULT_ID", testRunResult == null ? null : testRunResult.getID()),
                new DBParam("STATUS", status),
                new DBParam("TEST_EXAMPLE_RANK", rank),
                new DBParam("TEST_EXAMPLE_TABLE_INDEX", tableIndex),
                new DBParam("TEST_EXAMPLE_ROW", row),
                new DBParam("DURATION", duration));
    }

    @Override
    public TestExampleResult createTestExampleResult(int tableIndex, int rank, String row, TestRun testRun,
            TestRunResult testRunResult, int status, Long duration) {
        // A null duration becomes 0.
        return create(tableIndex, rank, row, testRun, testRunResult, status, duration == null ? 0L : duration);
    }

    @Override
    public TestExampleResult createForRank(int rank, String row, TestRun testRun, TestRunResult testRunResult,
            int status, long duration) {
        // Uses table index 0, so these rows sort with those of the first table.
        return create(0, rank, row, testRun, testRunResult, status, duration);
    }

    @Override
    public TestExampleResult findById(int id) {
        return activeObjects.get(TestExampleResult.class, id);
    }

    @Override
    public TestExampleResult getTestExampleResult(int id) {
        return findById(id);
    }

    @Override
    public List<TestExampleResult> findByTestRun(TestRun testRun) {
        return Arrays.asList(activeObjects.find(TestExampleResult.class,
                Query.select().where("TEST_RUN_ID = ?", testRun.getID()).order(ORDER)));
    }

    @Override
    public List<TestExampleResult> getByTestRun(TestRun testRun) {
        return findByTestRun(testRun);
    }

    @Override
    public List<TestExampleResult> findByTestRunResult(TestRunResult testRunResult) {
        return Arrays.asList(activeObjects.find(TestExampleResult.class,
                Query.select().where("TEST_RUN_RESULT_ID = ?", testRunResult.getID()).order(ORDER)));
    }

    @Override
    public int countByTestRun(TestRun testRun) {
        return activeObjects.count(TestExampleResult.class, "TEST_RUN_ID = ?", testRun.getID());
    }

    @Override
    public void save(TestExampleResult testExampleResult) {
        testExampleResult.save();
    }

    @Override
    public void deleteByTestRun(TestRun testRun) {
        // Each result's steps are deleted before the result itself, so no step is left pointing at
        // a deleted result.
        for (TestExampleResult result : findByTestRun(testRun)) {
            TestExampleStep[] steps = result.getTestExampleSteps();
            // A result with no steps makes no delete call for them.
            if (steps != null && steps.length > 0) {
                activeObjects.delete(steps);
            }
            activeObjects.delete(result);
        }
    }
}
