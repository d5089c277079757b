package com.soldara.raven.parameterizedtest.dataset.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.List;

/**
 * Repairs the recorded parameter values of a test run that do not match its dataset.
 */
@RavenComponent
public interface DatasetMementoIntegrityHelper {

    /**
     * The list is what the run's recorded values are checked against and repaired to match.
     */
    void fixInvalidMementos(int testRunId, List<DatasetParameter> listParams);
}
