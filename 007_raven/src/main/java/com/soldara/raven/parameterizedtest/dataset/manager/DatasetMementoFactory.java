package com.soldara.raven.parameterizedtest.dataset.manager;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.rest.api.v2.dataset.beans.ParamMementoBeanRest;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationStatusInformationBean;

/**
 * Builds the REST beans of the iterations of a data-driven test run and of their parameter values.
 */
@RavenComponent
public interface DatasetMementoFactory {

    /**
     * The name and value of the parameter.
     */
    ParamMementoBeanRest createParameterBean(DatasetParameter parameter);

    /**
     * The id, status name and parameter values of the iteration.
     */
    TestRunIterationStatusInformationBean createIterationBean(DatasetIteration iteration);
}
