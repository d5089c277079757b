package com.soldara.raven.service.executionresult.converter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.junit.TestSuiteBean;
import com.soldara.raven.beans.nunit.NUnitTestSuiteBean;
import com.soldara.raven.beans.robot.SuiteBean;
import com.soldara.raven.beans.testng.TestMethodBean;
import com.soldara.raven.beans.testng.TestNgResultsBean;
import com.soldara.raven.beans.xunit.AssemblyBean;
import com.soldara.raven.exception.DeserializationException;
import com.soldara.raven.service.executionresult.converter.source.FileSource;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The import resources hand every uploaded report to the deserializer: one test per report format, then its
 * branches and error paths.
 */
public class FileDeserializerImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FileDeserializerImpl deserializer = new FileDeserializerImpl();

    /**
     * This reads a report from the test resources. A missing one gives an empty Optional rather
     * than a null stream.
     */
    static ReportSource report(String name) {
        return new ReportSource() {
            @Override
            public Optional<InputStream> getInputStream() {
                return Optional.ofNullable(FileDeserializerImplTest.class.getResourceAsStream("/reports/" + name));
            }

            @Override
            public String getFileName() {
                return name;
            }
        };
    }

    @Test
    public void readsJUnitReport() {
        TestSuiteBean[] suites = deserializer.readJUnitSuites(report("junit.xml"));
        assertEquals(1, suites.length);
        assertEquals("CalcTest", suites[0].getName());
        assertEquals(2, suites[0].getTestCases().size());
        assertEquals("expected 2", suites[0].getTestCases().get(1).getFailure().getMessage());
    }

    @Test
    public void readsJUnitReportWhoseRootIsOneSuite() {
        // A root that is a single suite, not a list of suites, still gives an array of one.
        TestSuiteBean[] suites = deserializer.readJUnitSuites(report("junit-single-suite.xml"));
        assertEquals(1, suites.length);
        assertEquals("Lone", suites[0].getName());
    }

    @Test
    public void readsNUnit2Report() {
        NUnitTestSuiteBean nunit = deserializer.readNUnitSuites(report("nunit2.xml"));
        // The version tells which NUnit layout was read. Here it is the NUnit 2 one.
        assertEquals("2", nunit.getVersion());
        assertEquals("Success", nunit.getTestSuiteBeans()[0].getResults().getTestCases().get(0).getResult());
    }

    @Test
    public void fallsBackToNUnit3WhenTheReportIsNoNUnit2One() {
        // This is not an NUnit 2 report, so it is read in the NUnit 3 layout instead.
        NUnitTestSuiteBean nunit = deserializer.readNUnitSuites(report("nunit3.xml"));
        assertEquals("3", nunit.getVersion());
        assertEquals("Failed", nunit.getTestSuiteBeans()[0].getTestSuites().get(0).getTestCases().get(0).getResult());
    }

    @Test
    public void readsTestNgReport() {
        TestNgResultsBean results = deserializer.readTestNgResults(report("testng.xml"));
        TestMethodBean method = results.getSuiteList().get(0).getTestList().get(0).getTestClass().get(0)
                .getTestMethodList().get(0);
        assertEquals("adds", method.getName());
        assertEquals("PASS", method.getStatus());
        // The duration is kept as the report's own text, so it is not converted here.
        assertEquals("5", method.getDuration());
    }

    @Test
    public void readsRobotReportWithNestedSuites() {
        SuiteBean[] suites = deserializer.readRobotSuites(report("robot.xml"));
        assertEquals(1, suites.length);
        com.soldara.raven.beans.robot.TestBean test = suites[0].getSuites().get(0).getTests().get(0);
        assertEquals("Login", test.getName());
        assertEquals("FAIL", test.getTestStatusBean().getStatus());
        assertEquals("Boom", test.getTestStatusBean().getErrorMessage());
    }

    @Test
    public void readsXUnitReport() {
        List<AssemblyBean> assemblies = deserializer.readXUnitAssemblies(report("xunit.xml"));
        assertEquals(1, assemblies.size());
        // Index 1 is the failing row, and the first one passes.
        com.soldara.raven.beans.xunit.TestBean failed = assemblies.get(0).getCollections().get(0).getTests().get(1);
        assertEquals("Fail", failed.getResult());
        assertEquals("expected 3", failed.getFailure().getMessage());
        assertEquals("CALC-1", failed.getTraits().getTraits().get(0).getValue());
    }

    @Test
    public void readsCucumberReport() {
        FeatureBean[] features = deserializer.readCucumberFeatures(report("cucumber.json"));
        assertEquals("Login", features[0].getName());
        // Cucumber tags keep their @ sign. Behave tags, below, come without it.
        assertEquals("@CALC-7", features[0].getElements().get(0).getTags().get(0).getName());
    }

    @Test
    public void readsBehaveReport() {
        com.soldara.raven.beans.behave.FeatureBean[] features = deserializer.readBehaveFeatures(report("behave.json"));
        assertEquals("CALC-7", features[0].getTags().get(0));
        assertEquals("ok", features[0].getElements().get(0).getName());
    }

    @Test
    public void readsRavenJsonResult() {
        ExecutionResultBean result = deserializer.readExecutionResult(report("result.json"));
        assertEquals("CALC-9", result.getTestExecutionKey());
        assertEquals("CALC-1", result.getTests().get(0).getTestKey());
    }

    @Test
    public void readsOnlyTheJsonFilesOfACucumberArchiveAndNamesTheirContext() throws Exception {
        // Entries inside a folder and at the root are both read, and the text file is skipped.
        // Each context is the file name without its folder.
        File zip = folder.newFile("results.zip");
        byte[] json = "[{\"name\":\"Login\"}]".getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("run/one.json"));
            out.write(json);
            out.putNextEntry(new ZipEntry("run/notes.txt"));
            out.write("not a report".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("two.json"));
            out.write(json);
        }
        FeatureBean[] features = deserializer.readCucumberArchive(new FileSource(zip));
        // Two features come back, in the order of the archive entries.
        assertEquals(2, features.length);
        assertEquals("one.json", features[0].getContext());
        assertEquals("two.json", features[1].getContext());
    }

    @Test
    public void refusesMalformedXml() {
        try {
            deserializer.readJUnitSuites(report("broken.xml"));
            fail("a cut-off report must not parse");
        } catch (DeserializationException e) {
            // The message names the format, not the file.
            assertEquals("Error de-serializing JUnit file.", e.getMessage());
        }
    }

    @Test
    public void refusesAReportOfAnotherFormat() {
        try {
            // A JUnit report is refused when read as TestNG, and the message names the format that
            // was expected.
            deserializer.readTestNgResults(report("junit.xml"));
            fail("a JUnit report is no TestNG report");
        } catch (DeserializationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Test NG"));
        }
    }

    @Test
    public void namesTheFileThatCannotBeOpened() {
        try {
            deserializer.readRobotSuites(new FileSource(new File(folder.getRoot(), "missing.xml")));
            fail("a missing file must not parse");
        } catch (DeserializationException e) {
            // The file does not exist, and the message names it without its folder.
            assertEquals("Error getting input stream from file missing.xml", e.getMessage());
        }
    }
}
