package com.soldara.raven.repository.parameterizedtests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.List;
import java.util.Optional;

/**
 * Copies of dataset parameters (name and value) taken for test runs and test calls.
 */
@RavenComponent
public interface ParamMementoRepository {

    /**
     * Stores only the name and value; the parameter's id and row index are not kept.
     */
    Optional<ParamMemento> create(DatasetParameter parameter);

    /**
     * One memento per parameter, returned as the parameters with the mementos' ids; a memento
     * that could not be created is missing from the result.
     */
    List<DatasetParameter> createParamMementos(List<DatasetParameter> parameters);

    /**
     * False for a null id.
     */
    boolean exists(Long id);

    /**
     * Deletes the mementos that no iteration and no test call uses.
     */
    void deleteUnusedParamMementos();

    default List<DatasetParameter> saveAll(List<DatasetParameter> parameters) {
        return createParamMementos(parameters);
    }
}
