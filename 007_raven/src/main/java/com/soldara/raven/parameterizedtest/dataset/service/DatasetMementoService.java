package com.soldara.raven.parameterizedtest.dataset.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationsBean;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationResponseBean;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationStatusInformationBean;

import java.util.List;
import java.util.Optional;

/**
 * Reads the iterations of data-driven test runs and the parameter values recorded for them (the
 * dataset mementos), as the REST resources, actions and services show them.
 */
@RavenComponent
public interface DatasetMementoService {

    /**
     * The number of iterations of the run; 0 when the run is not data-driven.
     */
    int getIterationCount(TestRun testRun);

    /**
     * As getIterationCount.
     */
    int countIterations(TestRun testRun);

    /**
     * The parameter values recorded for all iterations of the run.
     */
    List<DatasetParameter> getDataset(TestRun testRun);

    /**
     * As getDataset.
     */
    List<DatasetParameter> getParameterMementos(TestRun testRun);

    /**
     * The parameter values recorded for the iteration.
     */
    List<DatasetParameter> getIterationParameters(long iterationId);

    /**
     * Looks up by id alone and does not check which run owns the iteration. Callers acting for a
     * given run use findIteration(int, long), which drops iterations of other runs.
     */
    Optional<TestRunIteration> findIteration(long iterationId);

    /**
     * The iteration, when it belongs to the run.
     */
    Optional<TestRunIteration> findIteration(int testRunId, long iterationId);

    /**
     * As findIteration(int, long).
     */
    Optional<TestRunIteration> findTestRunIteration(int testRunId, long iterationId);

    /**
     * As findIteration(long), for a boxed int id. A null id gives an empty result instead of
     * failing on unboxing, and the id is widened to long before the lookup.
     */
    Optional<TestRunIteration> findIterationById(Integer iterationId);

    /**
     * The iterations of the run, by rank.
     */
    ServiceResultBean<List<TestRunIteration>> getIterationsResult(TestRun testRun);

    /**
     * As getIterationsResult.
     */
    ServiceResultBean<List<TestRunIteration>> getTestRunIterations(TestRun testRun);

    /**
     * The iterations of the run with their parameters and the run's status bar.
     */
    ServiceResultBean<TestRunIterationsBean> getIterations(TestRun testRun);

    /**
     * The id, status name and parameter values of the iteration.
     */
    ServiceResultBean<TestRunIterationStatusInformationBean> getIterationStatusInformation(TestRun testRun,
            TestRunIteration iteration);

    /**
     * As getIterationStatusInformation, for an iteration id of the run; not found when the run has
     * no such iteration.
     */
    ServiceResultBean<TestRunIterationStatusInformationBean> getIteration(TestRun testRun, Long iterationId);

    /**
     * The step results of the iteration of the run; not found when the run has no such iteration.
     */
    ServiceResultBean<TestRunIterationResponseBean> getIterationStep(TestRun testRun, Long iterationId);
}
