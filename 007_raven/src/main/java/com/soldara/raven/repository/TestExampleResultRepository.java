package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;

import java.util.List;

/**
 * The results of the example rows of Cucumber scenario outlines in a test run.
 */
@RavenComponent
public interface TestExampleResultRepository {

    /**
     * A null run result stores the result without one.
     */
    TestExampleResult create(int tableIndex, int rank, String row, TestRun testRun, TestRunResult testRunResult,
            int status, long duration);

    /**
     * A null duration is stored as 0.
     */
    TestExampleResult createTestExampleResult(int tableIndex, int rank, String row, TestRun testRun,
            TestRunResult testRunResult, int status, Long duration);

    /**
     * A result of a plain scenario, which has no example table.
     */
    TestExampleResult createForRank(int rank, String row, TestRun testRun, TestRunResult testRunResult, int status,
            long duration);

    TestExampleResult findById(int id);

    /**
     * Same as findById.
     */
    TestExampleResult getTestExampleResult(int id);

    /**
     * The results of the run by table and rank.
     */
    List<TestExampleResult> findByTestRun(TestRun testRun);

    /**
     * Same as findByTestRun.
     */
    List<TestExampleResult> getByTestRun(TestRun testRun);

    /**
     * The results of the run result, by table and rank.
     */
    List<TestExampleResult> findByTestRunResult(TestRunResult testRunResult);

    int countByTestRun(TestRun testRun);

    void save(TestExampleResult testExampleResult);

    /**
     * Deletes the results of the run with their steps.
     */
    void deleteByTestRun(TestRun testRun);
}
