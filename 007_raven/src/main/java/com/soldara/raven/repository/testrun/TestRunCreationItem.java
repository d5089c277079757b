package com.soldara.raven.repository.testrun;

/**
 * One test of a batch of runs to create: its issue id and key and the test version to run.
 */
public class TestRunCreationItem {

    /**
     * Fields are set once. The version id is an Integer, so readers must allow for null.
     */
    private final Long testIssueId;
    private final String testIssueKey;
    private final Integer testVersionId;

    public TestRunCreationItem(Long testIssueId, String testIssueKey, Integer testVersionId) {
        this.testIssueId = testIssueId;
        this.testIssueKey = testIssueKey;
        this.testVersionId = testVersionId;
    }

    public Long getTestIssueId() {
        return testIssueId;
    }

    public String getTestIssueKey() {
        return testIssueKey;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }
}
