package com.soldara.raven.parameterizedtest.dataset.manager;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.Dataset;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationBean;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The iterations of data-driven test runs and the parameter values recorded for each (the dataset
 * mementos). The rank of an iteration is its row index in the dataset, starting at 0.
 */
@RavenComponent
public interface DatasetMementoManager {

    /** The iterations of the run, by rank. */
    List<TestRunIteration> getIterations(int testRunId);

    /**
     * Empty when no iteration has the id. The iteration may belong to any run.
     */
    Optional<TestRunIteration> findIteration(long iterationId);

    /** The parameter values recorded for the iteration (row index = the iteration's rank). */
    List<DatasetParameter> getIterationParameters(long iterationId);

    /** The parameter values of all iterations of the run, by rank. */
    List<DatasetParameter> getParameters(int testRunId);

    /** The ids of the run's iterations, by rank. */
    List<Long> getRunIterations(int testRunId);

    /** The iteration with its status and parameters; null when the run has no such iteration. */
    DatasetIteration getIteration(int testRunId, long iterationId);

    DatasetIteration getDatasetIteration(int testRunId, TestRunIteration iteration);

    /** The parameters of a dataset row (one parameter's values), one per value with the value's row index. */
    List<DatasetParameter> toParameters(DatasetRow row);

    /** The parameters of the test call's dataset. */
    List<DatasetParameter> getDatasetParameters(TestCall call);

    /**
     * Records the iteration of the dataset row, with status TODO; the pair is the index and the iterations
     * created, to be passed to {@link #saveIterations} once the old ones are removed.
     */
    Pair<Integer, List<TestRunIteration>> createIteration(TestRun testRun, int index, List<DatasetParameter> parameters);

    /**
     * In DatasetMementoManagerImpl only non-null iterations of this run are saved. Others are
     * skipped.
     */
    void saveIterations(int testRunId, List<TestRunIteration> iterations);

    /**
     * Sets the iteration's rank to the index. An unknown id changes nothing.
     */
    void updateIterationIndex(int index, long iterationId);

    /**
     * The new status id is saved on the iteration at once.
     */
    void updateIterationStatus(TestRunIteration iteration, TestRunStatus status, boolean notify);

    /** Deletes the iterations (of the run) and their parameter values. */
    void deleteIterations(TestRun testRun, List<TestRunIterationBean> iterations);

    /**
     * Deletes every iteration of the runs along with their parameter values. In
     * DatasetMementoManagerImpl null and repeated ids are ignored.
     */
    void deleteByTestRunIds(Collection<Integer> testRunIds);

    /**
     * Makes the run's iterations those of the dataset's rows: an iteration whose values equal a row's is kept
     * (with the row's index and its status), the others are deleted and missing ones created.
     */
    void syncDataset(Dataset dataset, TestRun testRun);

    /**
     * Deletes all iterations of the run and their parameter values.
     */
    default void resetMementos(TestRun testRun) {
        deleteByTestRunIds(List.of(testRun.getID()));
    }

    /**
     * Loads every iteration just to count them.
     */
    default int getIterationCount(TestRun testRun) {
        return getIterations(testRun.getID()).size();
    }

    /** The number of iterations: 0 not data-driven, 1 one iteration, more several. */
    default int getDatasetType(TestRun testRun) {
        return getIterationCount(testRun);
    }

    /**
     * Like getIterationCount, this loads every iteration of the run.
     */
    default int countRows(int testRunId) {
        return getIterations(testRunId).size();
    }

    /**
     * This and the next two return the same list as getIterations, by rank.
     */
    default List<TestRunIteration> getTestRunIterations(int testRunId) {
        return getIterations(testRunId);
    }

    default List<TestRunIteration> findIterations(int testRunId) {
        return getIterations(testRunId);
    }

    default List<TestRunIteration> getMementos(int testRunId) {
        return getIterations(testRunId);
    }

    /**
     * A new modifiable list, so callers can change it freely.
     */
    default List<DatasetParameter> getParameterMementos(long iterationId) {
        return new ArrayList<>(getIterationParameters(iterationId));
    }

    /**
     * This and the next three return getParameters for the run, by rank.
     */
    default List<DatasetParameter> findParameters(int testRunId) {
        return getParameters(testRunId);
    }

    default List<DatasetParameter> getParameterValues(int testRunId) {
        return getParameters(testRunId);
    }

    default List<DatasetParameter> getTestRunParameters(TestRun testRun) {
        return getParameters(testRun.getID());
    }

    default List<DatasetParameter> getDatasetMemento(TestRun testRun) {
        return getParameters(testRun.getID());
    }

    default List<DatasetParameter> getRowParameters(DatasetRow row) {
        return toParameters(row);
    }
}
