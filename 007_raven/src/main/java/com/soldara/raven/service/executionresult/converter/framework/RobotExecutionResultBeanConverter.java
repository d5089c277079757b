package com.soldara.raven.service.executionresult.converter.framework;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.robot.SuiteBean;

/**
 * Converts Robot Framework suites to an execution result.
 */
@RavenComponent
public interface RobotExecutionResultBeanConverter {
    /**
     * projectKey is where tests of the suites are matched and new ones placed.
     */
    ExecutionResultBean convert(String projectKey, SuiteBean... suites);
}
