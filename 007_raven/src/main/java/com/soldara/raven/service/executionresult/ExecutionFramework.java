package com.soldara.raven.service.executionresult;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.service.executionresult.converter.ExecutionResultBeanConverterService;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The report formats that execution results can be imported from, with the file extensions each
 * accepts and the converter that reads it. Tests are matched in all projects.
 */
public enum ExecutionFramework {
    XRAY("xray", new String[]{"json"}),
    CUCUMBER("cucumber", new String[]{"json", "zip"}),
    BEHAVE("behave", new String[]{"json"}),
    JUNIT("junit", new String[]{"xml"}),
    NUNIT("nunit", new String[]{"xml"}),
    ROBOT("robot", new String[]{"xml"}),
    TESTNG("testng", new String[]{"xml"}),
    XUNIT("xunit", new String[]{"xml"});

    private final String resultFormat;
    private final String[] supportedExtensions;

    ExecutionFramework(String resultFormat, String[] supportedExtensions) {
        this.resultFormat = resultFormat;
        this.supportedExtensions = supportedExtensions;
    }

    public String getResultFormat() {
        return resultFormat;
    }

    public String[] getSupportedExtensions() {
        return supportedExtensions.clone();
    }

    /**
     * The frameworks whose result format is the given name, ignoring case; empty when none is.
     */
    public static List<ExecutionFramework> getAvailableFrameworkTypes(String resultFormat) {
        return Arrays.stream(values())
                .filter(framework -> framework.resultFormat.equalsIgnoreCase(String.valueOf(resultFormat).trim()))
                .collect(Collectors.toList());
    }

    public static boolean isValidExtension(FilePart filePart, ExecutionFramework framework) {
        return filePart != null && framework.hasSupportedExtension(filePart.getName());
    }

    private boolean hasSupportedExtension(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return false;
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return Arrays.asList(supportedExtensions).contains(extension);
    }

    /**
     * Reads the report with this framework's converter and sets the action name, when given, on the result.
     */
    public ExecutionResultBean convert(ExecutionResultBeanConverterService converter, String actionName, ReportSource source) {
        ExecutionResultBean result;
        switch (this) {
            case CUCUMBER:
                result = isArchive(source) ? converter.convertCucumberArchive(source) : converter.convertCucumberFile(source);
                break;
            case BEHAVE:
                result = converter.convertBehaveFile(source);
                break;
            case JUNIT:
                result = converter.convertJUnitFile(null, source);
                break;
            case NUNIT:
                result = converter.convertNUnitFile(null, source);
                break;
            case ROBOT:
                result = converter.convertRobotFile(null, source);
                break;
            case TESTNG:
                result = converter.convertTestNgFile(null, source);
                break;
            case XUNIT:
                result = converter.convertXUnitFile(null, source);
                break;
            default:
                result = converter.convertNativeFile(source);
        }
        if (actionName != null) {
            result.setActionName(actionName);
        }
        return result;
    }

    private static boolean isArchive(ReportSource source) {
        return source.getFileName() != null && source.getFileName().toLowerCase(Locale.ROOT).endsWith(".zip");
    }
}
