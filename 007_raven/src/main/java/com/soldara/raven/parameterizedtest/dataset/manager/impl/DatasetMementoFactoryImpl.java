package com.soldara.raven.parameterizedtest.dataset.manager.impl;

import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoFactory;
import com.soldara.raven.rest.api.v2.dataset.beans.ParamMementoBeanRest;
import com.soldara.raven.rest.api.v2.dataset.beans.TestRunIterationStatusInformationBean;

import java.util.stream.Collectors;

public class DatasetMementoFactoryImpl implements DatasetMementoFactory {

    @Override
    public ParamMementoBeanRest createParameterBean(DatasetParameter parameter) {
        // Only the name and value are kept. The id and row index are dropped.
        return new ParamMementoBeanRest(parameter.getName(), parameter.getValue());
    }

    @Override
    public TestRunIterationStatusInformationBean createIterationBean(DatasetIteration iteration) {
        return new TestRunIterationStatusInformationBean(
                (int) iteration.getId(),
                iteration.getStatus().getName(),
                iteration.getParameters().stream()
                        .map(this::createParameterBean)
                        .collect(Collectors.toList()));
    }
}
