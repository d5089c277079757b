package com.soldara.raven.beans.nunit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * A "results" element may hold nested suites and test cases side by side; each list keeps its own
 * document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultsBean {
    @XmlElement(name = "test-suite")
    private List<TestSuiteBean> testSuites = new ArrayList<>();
    @XmlElement(name = "test-case")
    private List<TestCaseBean> testCases = new ArrayList<>();

    public List<TestSuiteBean> getTestSuites() {
        return testSuites;
    }

    public void setTestSuites(List<TestSuiteBean> testSuites) {
        this.testSuites = testSuites;
    }

    public List<TestCaseBean> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCaseBean> testCases) {
        this.testCases = testCases;
    }
}
