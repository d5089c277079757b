package com.soldara.raven.repository.testrun;

/**
 * The run of a test in an execution to find, or to create with the test version.
 */
public class TestRunLookupParams {

    /**
     * All ids are primitives, so a lookup always has a test, an execution and a version. Only the
     * revision hash can be null.
     */
    private final long testIssueId;
    private final long testExecutionIssueId;
    private final String revisionHash;
    private final int testVersionId;

    public TestRunLookupParams(long testIssueId, long testExecutionIssueId, String revisionHash, int testVersionId) {
        this.testIssueId = testIssueId;
        this.testExecutionIssueId = testExecutionIssueId;
        this.revisionHash = revisionHash;
        this.testVersionId = testVersionId;
    }

    public long getTestIssueId() {
        return testIssueId;
    }

    public long getTestExecutionIssueId() {
        return testExecutionIssueId;
    }

    public String getRevisionHash() {
        return revisionHash;
    }

    public int getTestVersionId() {
        return testVersionId;
    }
}
