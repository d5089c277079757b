package com.soldara.raven.service.executionresult.converter;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.junit.TestSuiteBean;
import com.soldara.raven.beans.nunit.NUnitTestSuiteBean;
import com.soldara.raven.beans.robot.SuiteBean;
import com.soldara.raven.beans.testng.TestNgResultsBean;
import com.soldara.raven.beans.xunit.AssemblyBean;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;
import java.util.List;

/**
 * Reads report files into beans.
 */
@RavenComponent
public interface FileDeserializer {
    ExecutionResultBean readExecutionResult(ReportSource reportSource);

    FeatureBean[] readCucumberFeatures(ReportSource reportSource);

    /**
     * Behave FeatureBean, named in full because the Cucumber FeatureBean is imported.
     */
    com.soldara.raven.beans.behave.FeatureBean[] readBehaveFeatures(ReportSource reportSource);

    TestSuiteBean[] readJUnitSuites(ReportSource reportSource);

    /**
     * NUnit yields one bean, unlike the arrays of the other XML readers.
     */
    NUnitTestSuiteBean readNUnitSuites(ReportSource reportSource);

    SuiteBean[] readRobotSuites(ReportSource reportSource);

    TestNgResultsBean readTestNgResults(ReportSource reportSource);

    /**
     * A zip is read into Cucumber features, like a single Cucumber file.
     */
    FeatureBean[] readCucumberArchive(ReportSource reportSource);

    List<AssemblyBean> readXUnitAssemblies(ReportSource reportSource);
}
