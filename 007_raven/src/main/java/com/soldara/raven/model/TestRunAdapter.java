package com.soldara.raven.model;

import com.atlassian.jira.issue.Issue;

/**
 * A test run with its issues, under the names the views and reports read them by.
 */
public class TestRunAdapter extends TestRunEntry {

    public TestRunAdapter(TestRun testRun, Issue test, Issue testExecution) {
        super(testRun, test, testExecution);
    }

    /**
     * getTest and getIssue both return the test issue, never the execution issue.
     */
    public Issue getTest() {
        return getTestIssue();
    }

    public Issue getIssue() {
        return getTestIssue();
    }

    /**
     * Id of the test issue; null when the issue is not known.
     */
    public Long getIssueId() {
        // A null-safe form of getTest().getId().
        return getTestIssue() == null ? null : getTestIssue().getId();
    }

    public Issue getTestExecution() {
        return getTestExecIssue();
    }

    public Issue getTestExecutionIssue() {
        return getTestExecIssue();
    }

    /**
     * The stored run, for the archive filter.
     */
    public TestRun getEntity() {
        return getTestRun();
    }

    public TestRun toTestRun() {
        return getTestRun();
    }
}
