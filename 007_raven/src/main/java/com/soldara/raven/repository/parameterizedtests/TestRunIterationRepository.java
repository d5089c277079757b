package com.soldara.raven.repository.parameterizedtests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.model.parameterizedtests.ParamMementoIteration;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.List;
import java.util.Optional;

/**
 * The iterations of data-driven test runs, with the parameter mementos of each iteration.
 */
@RavenComponent
public interface TestRunIterationRepository {

    /**
     * This is an iteration with no parameter mementos linked.
     */
    Optional<TestRunIteration> create(int testRunId, int status, int rank);

    /**
     * An iteration linked to the parameter mementos.
     */
    Optional<TestRunIteration> create(int testRunId, List<ParamMemento> paramMementos, int status, int rank);

    Optional<TestRunIteration> findById(Long id);

    List<TestRunIteration> getByTestRunId(int testRunId);

    /**
     * The parameter mementos of the iteration, as parameters of the iteration's row.
     */
    List<DatasetParameter> getParameters(long iterationId);

    /**
     * Empty when the iteration does not exist.
     */
    Optional<ParamMementoIteration> linkParamMemento(long paramMementoId, long iterationId);

    /**
     * Same as findById, so a null id gives an empty result.
     */
    default Optional<TestRunIteration> findIteration(Long id) {
        return findById(id);
    }
}
