package com.soldara.raven.service.executionresult.converter.model;

import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;

/**
 * The result of one test case of a report, with the test it belongs to.
 */
public class ContextTestResult {
    private final ContextResultBean contextResult;
    private final TestInfoBean testInfo;

    /**
     * Both references are kept as given and neither is checked for null.
     */
    public ContextTestResult(ContextResultBean contextResult, TestInfoBean testInfo) {
        this.contextResult = contextResult;
        this.testInfo = testInfo;
    }

    public ContextResultBean getContextResult() {
        return contextResult;
    }

    public TestInfoBean getTestInfo() {
        return testInfo;
    }
}
