/*
 * Pairs a test run id with its execution status bar data in a holder whose two fields are final
 * and only read after construction.
 */
package com.soldara.raven.beans;

public class IterationStatusBar {

    private final long testRunId;
    private final ExecStatusBarBean execStatusBarBean;

    public IterationStatusBar(long testRunId, ExecStatusBarBean execStatusBarBean) {
        this.testRunId = testRunId;
        this.execStatusBarBean = execStatusBarBean;
    }

    public long getTestRunId() {
        return testRunId;
    }

    public ExecStatusBarBean getExecStatusBarBean() {
        return execStatusBarBean;
    }
}
