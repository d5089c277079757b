package com.soldara.raven.beans;

/**
 * Links a test execution and a test by id, with status as a raw int code.
 */
public class TestExecActivityLogBean {
    private Long testExecId;
    private Long testId;
    private int status;

    public TestExecActivityLogBean(Long testExecId, Long testId, int status) {
        this.testExecId = testExecId;
        this.testId = testId;
        this.status = status;
    }

    public Long getTestExecId() {
        return testExecId;
    }

    public Long getTestId() {
        return testId;
    }

    public int getStatus() {
        return status;
    }
}
