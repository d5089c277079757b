package com.soldara.raven.service.executionresult.converter.framework;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.junit.TestSuiteBean;

/**
 * Converts JUnit test suites to an execution result.
 */
@RavenComponent
public interface JUnitExecutionResultBeanConverter {
    /**
     * projectKey is where tests of the suites are matched and new ones placed.
     */
    ExecutionResultBean convert(String projectKey, TestSuiteBean... testReports);
}
