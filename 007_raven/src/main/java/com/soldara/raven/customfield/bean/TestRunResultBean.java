package com.soldara.raven.customfield.bean;

import com.soldara.raven.DoNotObfuscate;

/**
 * The status id of the run of one test in a test execution.
 */
@DoNotObfuscate
public class TestRunResultBean {

    private Long testIssueId;
    /**
     * With the no-arg constructor the status stays 0 and the test issue id stays null.
     */
    private int status;

    public TestRunResultBean() {
    }

    public TestRunResultBean(Long testIssueId, int status) {
        this.testIssueId = testIssueId;
        this.status = status;
    }

    public Long getTestIssueId() {
        return testIssueId;
    }

    public int getStatus() {
        return status;
    }
}
