package com.soldara.raven.repository.testrun;

/**
 * A run to create: the test in the execution, the test version and the assignee (user key, may be null).
 */
public class TestRunCreation extends TestRunCreationItem {

    /**
     * A creation is also an item, so it can be passed wherever an item is expected.
     */
    private final Long testExecIssueId;
    private final String assignee;

    public TestRunCreation(Long testExecIssueId, Long testIssueId, String testIssueKey, Integer testVersionId,
            String assignee) {
        super(testIssueId, testIssueKey, testVersionId);
        this.testExecIssueId = testExecIssueId;
        this.assignee = assignee;
    }

    public Long getTestExecIssueId() {
        return testExecIssueId;
    }

    public String getAssignee() {
        return assignee;
    }
}
