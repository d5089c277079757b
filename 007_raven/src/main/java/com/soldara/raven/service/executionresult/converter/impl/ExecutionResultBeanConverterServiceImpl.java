/*
 * Entry point for turning uploaded test reports into an ExecutionResultBean. Each convert…File
 * method first reads the report through the FileDeserializer into that framework's beans, then
 * passes them to that framework's converter. The native format is already in the target shape, so
 * it is returned straight from the deserializer with no converter. The convert…Beans methods skip
 * reading for features that are already parsed. The JUnit, NUnit, Robot, TestNG and xUnit paths
 * take a project key and pass it through unchanged to their converter. The class keeps no state
 * beyond its injected collaborators.
 */
package com.soldara.raven.service.executionresult.converter.impl;

import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.junit.TestSuiteBean;
import com.soldara.raven.beans.nunit.NUnitTestSuiteBean;
import com.soldara.raven.beans.robot.SuiteBean;
import com.soldara.raven.beans.testng.TestNgResultsBean;
import com.soldara.raven.beans.xunit.AssemblyBean;
import com.soldara.raven.service.executionresult.converter.ExecutionResultBeanConverterService;
import com.soldara.raven.service.executionresult.converter.FileDeserializer;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;
import com.soldara.raven.service.executionresult.converter.framework.BehaveExecutionResultBeanConverter;
import com.soldara.raven.service.executionresult.converter.framework.CucumberExecutionResultBeanConverter;
import com.soldara.raven.service.executionresult.converter.framework.JUnitExecutionResultBeanConverter;
import com.soldara.raven.service.executionresult.converter.framework.NUnitExecutionResultBeanConverter;
import com.soldara.raven.service.executionresult.converter.framework.RobotExecutionResultBeanConverter;
import com.soldara.raven.service.executionresult.converter.framework.TestNGExecutionResultBeanConverter;
import com.soldara.raven.service.executionresult.converter.framework.XUnitExecutionResultConverter;

import java.util.List;

/**
 * Provides a basic {@link ExecutionResultBeanConverterService} implementation.
 */
public class ExecutionResultBeanConverterServiceImpl
    implements ExecutionResultBeanConverterService {

  /**
   * The only component that opens and parses report sources. Every file-based method goes through
   * it before any converter runs.
   */
  private final FileDeserializer fileDeserializer;
  private final CucumberExecutionResultBeanConverter cucumberConverter;
  private final BehaveExecutionResultBeanConverter behaveConverter;
  private final JUnitExecutionResultBeanConverter junitConverter;
  private final NUnitExecutionResultBeanConverter nunitConverter;
  private final RobotExecutionResultBeanConverter robotConverter;
  private final TestNGExecutionResultBeanConverter testNgConverter;
  private final XUnitExecutionResultConverter xunitConverter;

  public ExecutionResultBeanConverterServiceImpl(final FileDeserializer fileDeserializer,
      final CucumberExecutionResultBeanConverter cucumberConverter,
      final BehaveExecutionResultBeanConverter behaveConverter,
      final JUnitExecutionResultBeanConverter junitConverter,
      final NUnitExecutionResultBeanConverter nunitConverter,
      final RobotExecutionResultBeanConverter robotConverter,
      final TestNGExecutionResultBeanConverter testNgConverter,
      final XUnitExecutionResultConverter xunitConverter) {
    this.fileDeserializer = fileDeserializer;
    this.cucumberConverter = cucumberConverter;
    this.behaveConverter = behaveConverter;
    this.junitConverter = junitConverter;
    this.nunitConverter = nunitConverter;
    this.robotConverter = robotConverter;
    this.testNgConverter = testNgConverter;
    this.xunitConverter = xunitConverter;
  }

  @Override
  public ExecutionResultBean convertNativeFile(ReportSource reportSource) {
    // The native report is deserialized directly into the result type, so no framework converter
    // is involved.
    return fileDeserializer.readExecutionResult(reportSource);
  }

  @Override
  public ExecutionResultBean convertCucumberFile(ReportSource reportSource) {
    final FeatureBean[] features = fileDeserializer.readCucumberFeatures(reportSource);
    return cucumberConverter.convert(features);
  }

  @Override
  public ExecutionResultBean convertCucumberBeans(FeatureBean[] features) {
    return cucumberConverter.convert(features);
  }

  @Override
  public ExecutionResultBean convertBehaveFile(ReportSource reportSource) {
    // The Behave FeatureBean is written fully qualified because the imported FeatureBean is the
    // Cucumber one.
    final com.soldara.raven.beans.behave.FeatureBean[] features =
        fileDeserializer.readBehaveFeatures(reportSource);
    return behaveConverter.convert(features);
  }

  @Override
  public ExecutionResultBean convertBehaveBeans(com.soldara.raven.beans.behave.FeatureBean[] features) {
    return behaveConverter.convert(features);
  }

  @Override
  public ExecutionResultBean convertJUnitFile(String projectKey,
      ReportSource reportSource) {
    final TestSuiteBean[] suites = fileDeserializer.readJUnitSuites(reportSource);
    return junitConverter.convert(projectKey, suites);
  }

  @Override
  public ExecutionResultBean convertNUnitFile(final String projectKey, ReportSource reportSource) {
    final NUnitTestSuiteBean suites = fileDeserializer.readNUnitSuites(reportSource);
    // The NUnit bean carries the version detected while reading, either the NUnit 2 or the NUnit 3
    // layout. The converter receives that version together with the suites.
    return nunitConverter.convertToExecutionResult(projectKey, suites.getVersion(), suites.getTestSuiteBeans());
  }

  @Override
  public ExecutionResultBean convertRobotFile(final String projectKey, ReportSource reportSource) {
    final SuiteBean[] suites =
        fileDeserializer.readRobotSuites(reportSource);
    return robotConverter.convert(projectKey, suites);
  }

  @Override
  public ExecutionResultBean convertTestNgFile(String projectKey, ReportSource reportSource) {
    final TestNgResultsBean results = fileDeserializer.readTestNgResults(reportSource);
    return testNgConverter.convert(projectKey, results);
  }

  @Override
  public ExecutionResultBean convertCucumberArchive(ReportSource reportSource) {
    // The archive yields the features from all its JSON entries, and the same Cucumber converter
    // as for a single file handles them.
    final FeatureBean[] features = fileDeserializer.readCucumberArchive(reportSource);
    return cucumberConverter.convert(features);
  }

  @Override
  public ExecutionResultBean convertXUnitFile(final String projectKey,
      final ReportSource reportSource) {
    final List<AssemblyBean> assembliesBean =
        fileDeserializer.readXUnitAssemblies(reportSource);
    // The xUnit reader returns the list of assemblies under the report root. It is passed on
    // together with the project key, which the converter uses to look up tests.
    return xunitConverter.convert(projectKey, assembliesBean);
  }


}
