package com.soldara.raven.service.impl.result;

import com.soldara.raven.service.ravenissueimport.importresultbeans.TestExecutionImportBean;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestRunImportResult;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The response body of an execution import: the test execution, the tests and the runs written, and
 * the messages met on the way. Fields left null are left out of the response.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class ExecutionImportResultBean {
    @XmlElement
    private TestExecIssueBean testExecIssue;

    @XmlElement
    private TestExecutionImportBean testIssues;

    @XmlElement
    private List<TestRunImportResult> testRunImportResults;

    /**
     * Test import results are plain message strings, unlike the structured run results above.
     */
    @XmlElement
    private List<String> testImportResults;

    @XmlElement
    private List<String> infoMessages;

    public void setTestExecIssue(TestExecIssueBean testExecIssue) {
        this.testExecIssue = testExecIssue;
    }

    public void setTestIssues(TestExecutionImportBean testIssues) {
        this.testIssues = testIssues;
    }

    public void setTestRunImportResults(List<TestRunImportResult> testRunImportResults) {
        this.testRunImportResults = testRunImportResults;
    }

    public void setTestImportResults(List<String> testImportResults) {
        this.testImportResults = testImportResults;
    }

    public void setInfoMessages(List<String> infoMessages) {
        this.infoMessages = infoMessages;
    }
}
