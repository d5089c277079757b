package com.soldara.raven.service.executionresult.converter.model;

import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.TestInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of one test gathered from several test cases of a report, which become one test run.
 */
public class ContextResultGroup {
    private final List<ContextResultBean> contextResults;
    private final TestInfoBean testInfo;

    /**
     * The list is copied, so later additions to the group never change the caller's list.
     */
    public ContextResultGroup(List<ContextResultBean> contextResults, TestInfoBean testInfo) {
        this.contextResults = new ArrayList<>(contextResults);
        this.testInfo = testInfo;
    }

    /**
     * Appends to the group's own copy. Callers holding the list from getContextResults see the new
     * result too.
     */
    public void addContextResult(ContextResultBean contextResult) {
        contextResults.add(contextResult);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change the group.
     */
    public List<ContextResultBean> getContextResults() {
        return contextResults;
    }

    public TestInfoBean getTestInfo() {
        return testInfo;
    }
}
