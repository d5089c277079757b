package com.soldara.raven.service.executionresult;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.executionresult.converter.ExecutionResultBeanConverterService;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The report formats that execution results can be imported from, with the file extensions each
 * accepts, the converter that reads it and, for the formats whose tests are all of one type, that
 * type (the tests of a JUnit, NUnit, Robot, TestNG or xUnit report are Generic tests, defined by
 * the name of the test case).
 */
public enum ExecutionFramework {
    /**
     * Frameworks with a null test type leave the run types of the report as they are.
     */
    XRAY("xray", new String[]{"json"}, null),
    /**
     * Cucumber alone takes a zip; convert picks the archive reader by the ".zip" file name.
     */
    CUCUMBER("cucumber", new String[]{"json", "zip"}, null),
    BEHAVE("behave", new String[]{"json"}, null),
    JUNIT("junit", new String[]{"xml"}, TestType.GENERIC),
    NUNIT("nunit", new String[]{"xml"}, TestType.GENERIC),
    ROBOT("robot", new String[]{"xml"}, TestType.GENERIC),
    TESTNG("testng", new String[]{"xml"}, TestType.GENERIC),
    XUNIT("xunit", new String[]{"xml"}, TestType.GENERIC);

    private final String resultFormat;
    private final String[] supportedExtensions;
    private final TestType testType;

    ExecutionFramework(String resultFormat, String[] supportedExtensions, TestType testType) {
        this.resultFormat = resultFormat;
        this.supportedExtensions = supportedExtensions;
        this.testType = testType;
    }

    public String getResultFormat() {
        return resultFormat;
    }

    /**
     * Returns a copy, so callers cannot change the array that every caller shares.
     */
    public String[] getSupportedExtensions() {
        return supportedExtensions.clone();
    }

    /**
     * The frameworks whose result format is the given name, ignoring case; empty when none is.
     */
    public static List<ExecutionFramework> getAvailableFrameworkTypes(String resultFormat) {
        // String.valueOf turns null into "null", which matches no format. The name is trimmed and
        // case ignored, so " JUnit " gives [JUNIT]. Since the shown formats are distinct, the list
        // holds at most one framework.
        return Arrays.stream(values())
                .filter(framework -> framework.resultFormat.equalsIgnoreCase(String.valueOf(resultFormat).trim()))
                .collect(Collectors.toList());
    }

    public static boolean isValidExtension(FilePart filePart, ExecutionFramework framework) {
        // A null part is never valid.
        return filePart != null && framework.hasSupportedExtension(filePart.getName());
    }

    private boolean hasSupportedExtension(String fileName) {
        // Only the text after the last dot counts. "a.tar.zip" gives "zip", "results.XML" gives
        // "xml" and is accepted, and "report." gives "", which is never accepted.
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return false;
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Arrays.asList(supportedExtensions).contains(extension);
    }

    /**
     * Reads the report with this framework's converter and sets the action name, when given, on the result,
     * and this framework's test type on each run that names none. Tests of the report are matched, and new
     * ones placed, in the project of the given key (none: tests are matched in all projects).
     */
    public ExecutionResultBean convert(ExecutionResultBeanConverterService converter, String projectKey, String actionName,
            ReportSource source) {
        ExecutionResultBean result;
        // XRAY falls to the default native reader. Only the XML frameworks get the project key.
        switch (this) {
            case CUCUMBER:
                result = isArchive(source) ? converter.convertCucumberArchive(source) : converter.convertCucumberFile(source);
                break;
            case BEHAVE:
                result = converter.convertBehaveFile(source);
                break;
            case JUNIT:
                result = converter.convertJUnitFile(projectKey, source);
                break;
            case NUNIT:
                result = converter.convertNUnitFile(projectKey, source);
                break;
            case ROBOT:
                result = converter.convertRobotFile(projectKey, source);
                break;
            case TESTNG:
                result = converter.convertTestNgFile(projectKey, source);
                break;
            case XUNIT:
                result = converter.convertXUnitFile(projectKey, source);
                break;
            default:
                result = converter.convertNativeFile(source);
        }
        // A null action name keeps whatever the converter set.
        if (actionName != null) {
            result.setActionName(actionName);
        }
        // Only runs without a type get one; runs typed in the report keep their type. A result
        // with no test list is skipped.
        if (testType != null && result.getTests() != null) {
            for (TestRunBean run : result.getTests()) {
                if (run.getType() == null) {
                    run.setType(testType.getValue());
                }
            }
        }
        return result;
    }

    private static boolean isArchive(ReportSource source) {
        // Case is ignored, so "R.ZIP" is read as an archive. Any other name is read as a single
        // Cucumber file.
        return source.getFileName() != null && source.getFileName().toLowerCase(Locale.ROOT).endsWith(".zip");
    }
}
