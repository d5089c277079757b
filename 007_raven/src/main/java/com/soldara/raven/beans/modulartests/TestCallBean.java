package com.soldara.raven.beans.modulartests;

import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;

/**
 * One call from a test step to another test; deletedIssue and invalidIssueType flag a called issue
 * that cannot be shown as a normal test.
 */
public class TestCallBean {
    private long testCallId;
    private Long issueId;
    private String issueKey;
    private String issueSummary;
    private boolean deletedIssue;
    private boolean invalidIssueType;
    private DatasetRestBean dataset;

    public TestCallBean() {
    }

    /**
     * Both flags start false and issueSummary starts null; callers set them separately.
     */
    public TestCallBean(long testCallId, Long issueId, String issueKey) {
        this.testCallId = testCallId;
        this.issueId = issueId;
        this.issueKey = issueKey;
    }

    public long getTestCallId() {
        return testCallId;
    }

    public void setTestCallId(long testCallId) {
        this.testCallId = testCallId;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public boolean isDeletedIssue() {
        return deletedIssue;
    }

    public boolean isInvalidIssueType() {
        return invalidIssueType;
    }

    public DatasetRestBean getDataset() {
        return dataset;
    }

    public void setDataset(DatasetRestBean dataset) {
        this.dataset = dataset;
    }

    /**
     * Copies every field of other except issueSummary, which stays null, and puts in the given
     * dataset instead of other's.
     */
    public TestCallBean(TestCallBean other, DatasetRestBean dataset) {
        this(other.testCallId, other.issueId, other.issueKey);
        this.deletedIssue = other.deletedIssue;
        this.invalidIssueType = other.invalidIssueType;
        this.dataset = dataset;
    }

    public void setDeletedIssue(boolean deletedIssue) {
        this.deletedIssue = deletedIssue;
    }

    public void setInvalidIssueType(boolean invalidIssueType) {
        this.invalidIssueType = invalidIssueType;
    }

    public String getIssueSummary() {
        return issueSummary;
    }

    public void setIssueSummary(String issueSummary) {
        this.issueSummary = issueSummary;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }
}
