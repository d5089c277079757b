package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.param.ParamRestBean;

import java.util.List;
import java.util.Map;

/**
 * The parameters of parameterized tests, with their values.
 */
@RavenComponent
public interface ParameterService {
    ServiceResultBean<Map<ParamRestBean, List<String>>> getParameters(DatasetKey datasetKey);

    /**
     * Looks the parameters up by the parameterized test's id instead of a dataset key; the result
     * has the same shape.
     */
    ServiceResultBean<Map<ParamRestBean, List<String>>> getParametersById(long parameterizedTestId);
}
