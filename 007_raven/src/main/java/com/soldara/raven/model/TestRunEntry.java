package com.soldara.raven.model;

import com.atlassian.jira.issue.Issue;

/**
 * A test run together with its test issue and test execution issue.
 */
public class TestRunEntry {

    /**
     * All three are final; an entry keeps the issues it was built with.
     */
    private final TestRun testRun;
    private final Issue testIssue;
    private final Issue testExecIssue;

    /**
     * Nothing here checks for null; TestRunAdapter.getIssueId allows a null test issue.
     */
    public TestRunEntry(TestRun testRun, Issue testIssue, Issue testExecIssue) {
        this.testRun = testRun;
        this.testIssue = testIssue;
        this.testExecIssue = testExecIssue;
    }

    public TestRun getTestRun() {
        return testRun;
    }

    public Issue getTestIssue() {
        return testIssue;
    }

    public Issue getTestExecIssue() {
        return testExecIssue;
    }
}
