package com.soldara.raven.service.executionresult.converter.framework;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.testng.TestNgResultsBean;

/**
 * Converts TestNG results to an execution result.
 */
@RavenComponent
public interface TestNGExecutionResultBeanConverter {
    /**
     * Takes the parsed TestNG results of one report, together with the key of the project the
     * result is imported into.
     */
    ExecutionResultBean convert(String projectKey, TestNgResultsBean testNgResults);
}
