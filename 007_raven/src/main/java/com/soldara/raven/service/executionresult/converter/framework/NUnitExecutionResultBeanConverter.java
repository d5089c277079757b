package com.soldara.raven.service.executionresult.converter.framework;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.nunit.TestSuiteBean;

/**
 * Converts NUnit test suites to an execution result.
 */
@RavenComponent
public interface NUnitExecutionResultBeanConverter {
    /**
     * The NUnit version is passed beside the suites, not read from them here.
     */
    ExecutionResultBean convertToExecutionResult(String projectKey, String nunitVersion, TestSuiteBean... testSuiteBeans);
}
