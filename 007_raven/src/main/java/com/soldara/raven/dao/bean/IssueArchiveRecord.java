package com.soldara.raven.dao.bean;

import java.util.Date;

/**
 * Both issue ids are boxed and may be null. getDate returns the stored Date itself, so changing it
 * changes this record.
 */
public class IssueArchiveRecord {

    private final Long executionIssueId;
    private final Long issueId;
    private final int statusId;
    private final Date date;

    public IssueArchiveRecord(Long executionIssueId, Long issueId, int statusId, Date date) {
        this.executionIssueId = executionIssueId;
        this.issueId = issueId;
        this.statusId = statusId;
        this.date = date;
    }

    public Long getExecutionIssueId() {
        return executionIssueId;
    }

    public Long getIssueId() {
        return issueId;
    }

    public int getStatusId() {
        return statusId;
    }

    public Date getDate() {
        return date;
    }
}
