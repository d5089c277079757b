package com.soldara.raven.service.executionresult.converter.framework;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.behave.FeatureBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;

/**
 * Converts Behave features to an execution result.
 */
@RavenComponent
public interface BehaveExecutionResultBeanConverter {
    /**
     * Varargs, so an array of features read from a file can be passed directly.
     */
    ExecutionResultBean convert(FeatureBean... featureBeans);
}
