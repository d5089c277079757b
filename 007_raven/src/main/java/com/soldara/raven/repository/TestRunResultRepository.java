package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;

import java.util.List;

/**
 * The results (e.g. scenarios of a Cucumber report) imported into a test run.
 */
@RavenComponent
public interface TestRunResultRepository {

    /**
     * A null duration is allowed; testRun supplies the run id.
     */
    TestRunResult create(int rank, String name, String log, Long duration, TestRun testRun, int status);

    TestRunResult findById(int id);

    /**
     * Same as findById.
     */
    TestRunResult getTestRunResult(int id);

    /**
     * The results of the run by rank.
     */
    List<TestRunResult> findByTestRun(TestRun testRun);

    /**
     * Same as findByTestRun, so ordered by rank.
     */
    List<TestRunResult> getByTestRun(TestRun testRun);

    void deleteByTestRun(TestRun testRun);
}
