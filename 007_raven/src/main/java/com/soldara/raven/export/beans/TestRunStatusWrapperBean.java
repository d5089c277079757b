/*
 * Pairs a list of test run entries with the execution status bar for the same data, so both can be
 * handed on together as one object.
 */
package com.soldara.raven.export.beans;

import com.soldara.raven.beans.ExecStatusBarBean;

import java.util.List;

public class TestRunStatusWrapperBean {
    private List<TestRunEntryBean> testRunEntryBeans;
    private ExecStatusBarBean execStatusBarBean;

    /**
     * Both references are stored as given, with no copy or null check.
     */
    public TestRunStatusWrapperBean(List<TestRunEntryBean> testRunEntryBeans, ExecStatusBarBean execStatusBarBean) {
        this.testRunEntryBeans = testRunEntryBeans;
        this.execStatusBarBean = execStatusBarBean;
    }

    public List<TestRunEntryBean> getTestRunEntryBeans() {
        return testRunEntryBeans;
    }

    public void setTestRunEntryBeans(List<TestRunEntryBean> testRunEntryBeans) {
        this.testRunEntryBeans = testRunEntryBeans;
    }

    public ExecStatusBarBean getExecStatusBarBean() {
        return execStatusBarBean;
    }

    public void setExecStatusBarBean(ExecStatusBarBean execStatusBarBean) {
        this.execStatusBarBean = execStatusBarBean;
    }
}
