package com.soldara.raven.beans;

import com.soldara.raven.issue.view.testexec.beans.TestExecTestBean;

/**
 * Returns a status bar and a test execution test bean together as one result.
 */
public class TestRunExecuteResultBean {
    private ExecStatusBarBean statusBar;
    private TestExecTestBean testExecTest;

    public TestRunExecuteResultBean(ExecStatusBarBean statusBar, TestExecTestBean testExecTest) {
        this.statusBar = statusBar;
        this.testExecTest = testExecTest;
    }

    public ExecStatusBarBean getStatusBar() {
        return statusBar;
    }

    public TestExecTestBean getTestExecTest() {
        return testExecTest;
    }
}
