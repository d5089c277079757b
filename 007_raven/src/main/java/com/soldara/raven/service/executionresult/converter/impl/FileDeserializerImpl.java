/*
 * Reads report sources into framework beans. The JSON formats (native, Cucumber, Behave) are
 * parsed with one shared Gson instance. The XML formats (JUnit, NUnit, Robot, TestNG, xUnit) are
 * unmarshalled by JAXB through a StAX reader built in unmarshal2. Cucumber zip archives are read
 * entry by entry. Every read starts with openStream, and most public methods close the stream
 * quietly in a finally block. JAXB failures and unexpected root elements become
 * DeserializationException with a message naming the format. Gson parse errors are not caught
 * here. NUnit is tried as version 2 first and then as version 3, reopening the source for the
 * second attempt.
 */
package com.soldara.raven.service.executionresult.converter.impl;

import com.google.gson.Gson;
import com.soldara.raven.exception.DeserializationException;
import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.junit.ReportBean;
import com.soldara.raven.beans.junit.TestSuiteBean;
import com.soldara.raven.beans.nunit.NUnitTestSuiteBean;
import com.soldara.raven.beans.nunit.TestResultsBean;
import com.soldara.raven.beans.nunit.TestRunBean;
import com.soldara.raven.beans.robot.RobotBean;
import com.soldara.raven.beans.robot.SuiteBean;
import com.soldara.raven.beans.testng.TestNgResultsBean;
import com.soldara.raven.beans.xunit.AssembliesBean;
import com.soldara.raven.beans.xunit.AssemblyBean;
import com.soldara.raven.service.executionresult.converter.FileDeserializer;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class FileDeserializerImpl implements FileDeserializer {

  /**
   * One Gson instance is reused by all JSON reads, including each JSON entry of a Cucumber
   * archive.
   */
  private static final Gson GSON = new Gson();

  @Override
  public ExecutionResultBean readExecutionResult(ReportSource reportSource) {
    final InputStream inputStream = openStream(reportSource);
    try {
      return parseExecutionResult(inputStream);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private ExecutionResultBean parseExecutionResult(InputStream inputStream) {
    // InputStreamReader without a charset decodes with the platform's default charset.
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    return GSON.fromJson(bufferedReader, ExecutionResultBean.class);
  }

  @Override
  public FeatureBean[] readCucumberFeatures(ReportSource reportSource) {
    final InputStream inputStream = openStream(reportSource);
    try {
      return parseCucumberFeatures(inputStream);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private FeatureBean[] parseCucumberFeatures(InputStream inputStream) {
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    return GSON.fromJson(bufferedReader, FeatureBean[].class);
  }

  @Override
  public com.soldara.raven.beans.behave.FeatureBean[] readBehaveFeatures(ReportSource reportSource) {
    final InputStream inputStream = openStream(reportSource);
    try {
      return parseBehaveFeatures(inputStream);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private com.soldara.raven.beans.behave.FeatureBean[] parseBehaveFeatures(InputStream inputStream) {
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    return GSON.fromJson(bufferedReader, com.soldara.raven.beans.behave.FeatureBean[].class);
  }

  @Override
  public TestSuiteBean[] readJUnitSuites(ReportSource reportSource) {
    final InputStream inputStream = openStream(reportSource);
    try {
      return parseJUnitSuites(inputStream);
    } catch (JAXBException e) {
      throw new DeserializationException("Error de-serializing JUnit file.");
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private TestSuiteBean[] parseJUnitSuites(InputStream inputStream) throws JAXBException {
    // A root that maps to ReportBean yields all of its suites. A bare TestSuiteBean root yields a
    // one-element array.
    Object fromXml = unmarshal2(inputStream, ReportBean.class);

    if (fromXml instanceof ReportBean) {
      ReportBean reportBean = (ReportBean) fromXml;

      return reportBean.getTestSuites().toArray(new TestSuiteBean[0]);
    } else if (fromXml instanceof TestSuiteBean) {
      TestSuiteBean testSuiteBean = (TestSuiteBean) fromXml;

      return ArrayUtils.toArray(testSuiteBean);
    }

    // This DeserializationException is not a JAXBException, so the caller's catch lets it through
    // with this message.
    throw new DeserializationException("Could not map file data to a valid JUnit format.");
  }

  @Override
  public NUnitTestSuiteBean readNUnitSuites(ReportSource reportSource) {
    try {
      // If the NUnit 2 layout fails with a JAXBException, the NUnit 3 layout is tried. That second
      // try calls openStream again, so the source must be able to supply a new stream. A
      // DeserializationException from an unexpected root is not caught here, so it causes no
      // fallback.
      return NUnitTestSuiteBean.nUnit2(readNUnit2Suites(reportSource));
    } catch (JAXBException e) {
      try {
        return NUnitTestSuiteBean.nUnit3(readNUnit3Suites(reportSource));
      } catch (JAXBException e1) {
        throw new DeserializationException("Error de-serializing NUnit file.");
      }
    }
  }

  private com.soldara.raven.beans.nunit.TestSuiteBean[] readNUnit2Suites(ReportSource reportSource)
      throws JAXBException {
    final InputStream inputStream = openStream(reportSource);
    final Object fromXml;
    try {
      // The stream is closed before the root type is checked, because unmarshalling has already
      // consumed it.
      fromXml = unmarshal2(inputStream, TestResultsBean.class);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }

    if (fromXml instanceof TestResultsBean) {
      TestResultsBean testResultsBean = (TestResultsBean) fromXml;

      return testResultsBean.getTestSuites().toArray(new com.soldara.raven.beans.nunit.TestSuiteBean[0]);
    }

    throw new DeserializationException("Could not map file data to a valid NUnit format.");
  }

  private com.soldara.raven.beans.nunit.TestSuiteBean[] readNUnit3Suites(ReportSource reportSource)
      throws JAXBException {
    final InputStream inputStream = openStream(reportSource);
    final Object fromXml;
    try {
      fromXml = unmarshal2(inputStream, TestRunBean.class);
    } finally {
      IOUtils.closeQuietly(inputStream);
    }

    if (fromXml instanceof TestRunBean) {
      TestRunBean testRunBean = (TestRunBean) fromXml;

      return testRunBean.getTestSuites().toArray(new com.soldara.raven.beans.nunit.TestSuiteBean[0]);
    }
    throw new DeserializationException("Could not map file data to a valid NUnit format.");
  }

  @Override
  public SuiteBean[] readRobotSuites(ReportSource reportSource) {
    final InputStream inputStream = openStream(reportSource);
    try {
      return parseRobotSuites(inputStream);
    } catch (JAXBException e) {
      throw new DeserializationException("Error de-serializing Robot file.");
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private SuiteBean[] parseRobotSuites(InputStream inputStream) throws JAXBException {
    Object fromXml = unmarshal2(inputStream, RobotBean.class);

    if (fromXml instanceof RobotBean) {
      RobotBean robotBean = (RobotBean) fromXml;

      return robotBean.getSuites().toArray(new SuiteBean[0]);
    }

    throw new DeserializationException("Could not map file data to a valid Robot format.");
  }

  @Override
  public TestNgResultsBean readTestNgResults(ReportSource reportSource) {
    final InputStream inputStream = openStream(reportSource);
    try {
      return parseTestNgResults(inputStream);
    } catch (JAXBException e) {
      throw new DeserializationException("Error de-serializing Test NG file.");
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private TestNgResultsBean parseTestNgResults(InputStream inputStream) throws JAXBException {
    Object fromXml = unmarshal2(inputStream, TestNgResultsBean.class);

    if (fromXml instanceof TestNgResultsBean) {
      return (TestNgResultsBean) fromXml;
    }

    throw new DeserializationException("Could not map file data to a valid Test NG format.");
  }

  /**
   * Builds a new JAXBContext for the requested root class on each call. The returned object is
   * checked against the expected root type by each caller.
   */
  private Object unmarshal2(final InputStream inputStream, final Class<?> aClass)
      throws JAXBException {
    final JAXBContext context = JAXBContext.newInstance(aClass);
    final Unmarshaller unmarshaller = context.createUnmarshaller();

    // Parse through a reader with DTDs and external entities disabled
    final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    final XMLStreamReader streamReader;
    try {
      streamReader = inputFactory.createXMLStreamReader(inputStream);
    } catch (XMLStreamException e) {
      // Wrapping the StAX error as a JAXBException lets callers' existing catch blocks, and the
      // NUnit fallback, handle it.
      throw new JAXBException(e);
    }

    // JAXB reads through the configured stream reader rather than the raw stream, so the DTD and
    // entity settings apply to the whole parse.
    return unmarshaller.unmarshal(streamReader);
  }


  @Override
  public FeatureBean[] readCucumberArchive(ReportSource reportSource) {
    final InputStream inputStream = openStream(reportSource);

    final List<FeatureBean> featureBeans = new ArrayList<>();

    // Try-with-resources closes the zip stream, which also closes the underlying source stream.
    try (final ZipInputStream zipInputStream =
        new ZipInputStream(new BufferedInputStream(inputStream))) {

      ZipEntry entry;

      while ((entry = zipInputStream.getNextEntry()) != null) {
        // Directories and entries with a recorded size of 0 are skipped. getSize returns -1 when
        // the size is unknown, so such entries are still read.
        if (!entry.isDirectory() && entry.getSize() != 0) {
          final String filename = entry.getName();

          if (FilenameUtils.isExtension(filename, "json")) {

            // The parser reads from the zip stream, which stops at the end of the current entry.
            // Each resulting feature's context is set to the entry's file name without
            // directories, so "reports/login.json" becomes "login.json".
            featureBeans.addAll(Stream.of(parseCucumberFeatures(zipInputStream))
                .peek(featureBean -> featureBean.setContext(FilenameUtils.getName(filename)))
                .collect(Collectors.toList()));
          }
        }
      }

    } catch (IOException e) {
      // Only IOException is translated here. A JSON error inside an entry propagates unchanged.
      throw new DeserializationException("Error de-serializing compressed file.");
    }

    // An archive with no non-empty JSON entries yields an empty array.
    return featureBeans.toArray(new FeatureBean[0]);
  }

  @Override
  public List<AssemblyBean> readXUnitAssemblies(ReportSource reportSource) {
     final InputStream inputStream = openStream(reportSource);
    try {
      return parseXUnitAssemblies(inputStream);
    } catch (JAXBException e) {
      throw new DeserializationException("Error de-serializing XUnit file.");
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }
  private List<AssemblyBean> parseXUnitAssemblies(final InputStream inputStream)
      throws JAXBException {
    Object fromXml = unmarshal2(inputStream, AssembliesBean.class);
    if (fromXml instanceof AssembliesBean) {
      AssembliesBean assembliesBean = (AssembliesBean) fromXml;

      // The assemblies list is returned as held by the root bean, with no filtering.
      return assembliesBean.getAssemblies();
    }

    throw new DeserializationException("Could not map file data to a valid XUnit format.");
  }

  private InputStream openStream(final ReportSource reportSource) {
    // A source that cannot supply a stream fails at once, and the error message names its file.
    return reportSource.getInputStream().orElseThrow(() -> new DeserializationException(
        "Error getting input stream from file " + reportSource.getFileName()));
  }
}
