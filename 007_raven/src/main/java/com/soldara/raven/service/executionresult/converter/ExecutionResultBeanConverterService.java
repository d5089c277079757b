package com.soldara.raven.service.executionresult.converter;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;

/**
 * Converts a report of a test framework to an execution result.
 */
@RavenComponent
public interface ExecutionResultBeanConverterService {
    ExecutionResultBean convertNativeFile(ReportSource reportSource);

    ExecutionResultBean convertCucumberFile(ReportSource reportSource);

    ExecutionResultBean convertCucumberBeans(FeatureBean[] features);

    ExecutionResultBean convertBehaveFile(ReportSource reportSource);

    /**
     * Takes Behave features, named in full because the Cucumber FeatureBean is the imported one.
     */
    ExecutionResultBean convertBehaveBeans(com.soldara.raven.beans.behave.FeatureBean[] features);

    /**
     * Only the XML formats take a project key, in which tests are matched and new ones are placed.
     */
    ExecutionResultBean convertJUnitFile(String projectKey, ReportSource reportSource);

    ExecutionResultBean convertNUnitFile(String projectKey, ReportSource reportSource);

    ExecutionResultBean convertRobotFile(String projectKey, ReportSource reportSource);

    ExecutionResultBean convertTestNgFile(String projectKey, ReportSource reportSource);

    ExecutionResultBean convertCucumberArchive(ReportSource reportSource);

    ExecutionResultBean convertXUnitFile(String projectKey, ReportSource reportSource);
}
