package com.soldara.raven.appmigration.model;

/**
 * A test run row read for the migration, with its test memento. Dates are epoch milliseconds or null.
 */
public class MigrationTestRun {

    private final int id;
    private final long testExecutionIssueId;
    /**
     * May be null, unlike the primitive ids around it.
     */
    private final Long testExecutionCreated;
    private final long testIssueId;
    private final long projectId;
    private final MigrationTestMemento testMemento;
    private final int rank;
    private final int status;
    private final String executedBy;
    private final String assignee;
    private final Long startedOn;
    private final Long finishedOn;
    private final Long created;
    private final String comment;
    /**
     * Kept as the string that was read, not turned into a boolean.
     */
    private final String archived;
    private final Integer testVersionId;

    /**
     * Several arguments sit next to others of the same type: the long ids, executedBy and
     * assignee, and the three date Longs. Swapping them still compiles, so callers must keep this
     * order. Each Long and the Integer may be null.
     */
    public MigrationTestRun(int id, long testExecutionIssueId, Long testExecutionCreated, long testIssueId, long projectId, MigrationTestMemento testMemento, int rank, int status, String executedBy, String assignee, Long startedOn, Long finishedOn, Long created, String comment, String archived, Integer testVersionId) {
        this.id = id;
        this.testExecutionIssueId = testExecutionIssueId;
        this.testExecutionCreated = testExecutionCreated;
        this.testIssueId = testIssueId;
        this.projectId = projectId;
        this.testMemento = testMemento;
        this.rank = rank;
        this.status = status;
        this.executedBy = executedBy;
        this.assignee = assignee;
        this.startedOn = startedOn;
        this.finishedOn = finishedOn;
        this.created = created;
        this.comment = comment;
        this.archived = archived;
        this.testVersionId = testVersionId;
    }

    public int getId() {
        return id;
    }

    public long getTestExecutionIssueId() {
        return testExecutionIssueId;
    }

    public Long getTestExecutionCreated() {
        return testExecutionCreated;
    }

    public long getTestIssueId() {
        return testIssueId;
    }

    public long getProjectId() {
        return projectId;
    }

    public MigrationTestMemento getTestMemento() {
        return testMemento;
    }

    public int getRank() {
        return rank;
    }

    public int getStatus() {
        return status;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public String getAssignee() {
        return assignee;
    }

    public Long getStartedOn() {
        return startedOn;
    }

    public Long getFinishedOn() {
        return finishedOn;
    }

    public Long getCreated() {
        return created;
    }

    public String getComment() {
        return comment;
    }

    public String getArchived() {
        return archived;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }
}
