package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.robot.SuiteBean;

/**
 * Converts Robot Framework suites to an execution result.
 */
@RavenComponent
public interface RobotExecutionResultBeanConverter {
    /**
     * Varargs: any number of suites, including none, are converted against the one test plan key.
     */
    ExecutionResultBean convert(String testPlanKey, SuiteBean ... suites);
}
