package com.soldara.raven.service.ravenissueimport.importresultbeans;

import com.atlassian.jira.util.WarningCollection;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The test run written for one imported result, with the warnings met on the way.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TestRunImportResult {
    /**
     * testRun, testRunAdapter and warningCollection are not serialized; the warnings reach the
     * output through getWarnings.
     */
    private final TestRun testRun;

    @XmlElement
    private final String testKey;

    @XmlElement
    private final String testExecKey;

    private final TestRunAdapter testRunAdapter;
    /**
     * Must not be null: getWarnings and hasWarnings dereference it, and ExecutionImportResults
     * reads it for every run.
     */
    private final WarningCollection warningCollection;

    public TestRunImportResult(TestRun testRun, String testKey, String testExecKey, TestRunAdapter testRunAdapter,
            WarningCollection warningCollection) {
        this.testRun = testRun;
        this.testKey = testKey;
        this.testExecKey = testExecKey;
        this.testRunAdapter = testRunAdapter;
        this.warningCollection = warningCollection;
    }

    public TestRun getTestRun() {
        return testRun;
    }

    public String getTestKey() {
        return testKey;
    }

    public String getTestExecKey() {
        return testExecKey;
    }

    public TestRunAdapter getTestRunAdapter() {
        return testRunAdapter;
    }

    public WarningCollection getWarningCollection() {
        return warningCollection;
    }

    @XmlElement
    public Collection<String> getWarnings() {
        return warningCollection.getWarnings();
    }

    public boolean hasWarnings() {
        return warningCollection.hasAnyWarnings();
    }
}
