package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.nunit.TestSuiteBean;

/**
 * Converts NUnit test suites to an execution result.
 */
@RavenComponent
public interface NUnitExecutionResultBeanConverter {
    /**
     * As the JUnit converter, with the report format passed as a separate argument.
     */
    ExecutionResultBean convert(String projectKey, String format, TestSuiteBean... testSuites);
}
