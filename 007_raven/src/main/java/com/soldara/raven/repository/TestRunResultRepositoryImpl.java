package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class TestRunResultRepositoryImpl implements TestRunResultRepository {

    private final ActiveObjects activeObjects;

    public TestRunResultRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public TestRunResult create(int rank, String name, String log, Long duration, TestRun testRun, int status) {
        // A null duration is stored as 0. testRun must not be null, since its ID is read for
        // TEST_RUN_ID.
        return activeObjects.create(TestRunResult.class,
                new DBParam("TEST_RUN_ID", testRun.getID()),
                new DBParam("TEST_RESULT_NAME", name),
                new DBParam("TEST_RESULT_RANK", rank),
                new DBParam("TEST_RESULT_STATUS", status),
                new DBParam("TEST_RESULT_DURATION", duration == null ? 0L : duration),
                new DBParam("TEST_RESULT_LOG", log));
    }

    @Override
    public TestRunResult findById(int id) {
        return activeObjects.get(TestRunResult.class, id);
    }

    @Override
    public TestRunResult getTestRunResult(int id) {
        return findById(id);
    }

    @Override
    public List<TestRunResult> findByTestRun(TestRun testRun) {
        // Ascending TEST_RESULT_RANK gives the import order. The returned list is fixed-size,
        // backed by the found array.
        return Arrays.asList(activeObjects.find(TestRunResult.class,
                Query.select().where("TEST_RUN_ID = ?", testRun.getID()).order("TEST_RESULT_RANK ASC")));
    }

    @Override
    public List<TestRunResult> getByTestRun(TestRun testRun) {
        return findByTestRun(testRun);
    }

    @Override
    public void deleteByTestRun(TestRun testRun) {
        // Removes every result of the run in one SQL statement; a run with no results deletes
        // nothing.
        activeObjects.deleteWithSQL(TestRunResult.class, "TEST_RUN_ID = ?", testRun.getID());
    }
}
