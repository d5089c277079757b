package com.soldara.raven.service.testexecarchive.bean;

/**
 * Progress of the archiving of one project: the stored archiving row, the project and the last
 * test execution issue reached.
 */
public class ArchiveProgress {
    private final int archiverId;
    private final Long projectId;
    /**
     * This is the only mutable field besides the state: the cursor moves forward as issues are
     * reached.
     */
    private Long lastIssueId;
    private ProcessingState state;

    /**
     * Carries only a state. The archiver id is 0 and the project and last issue are null, so check
     * the state before reading them.
     */
    public ArchiveProgress(ProcessingState state) {
        this(0, null, null);
        this.state = state;
    }

    public ArchiveProgress(int archiverId, Long projectId, Long lastIssueId) {
        this.archiverId = archiverId;
        this.projectId = projectId;
        this.lastIssueId = lastIssueId;
        // Starts in progress. Afterwards only markCompleted and markRemoved change the state.
        this.state = ProcessingState.PROJECT_IN_PROGRESS;
    }

    public int getArchiverId() {
        return archiverId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public Long getLastIssueId() {
        return lastIssueId;
    }

    public void setLastIssueId(Long lastIssueId) {
        this.lastIssueId = lastIssueId;
    }

    public ProcessingState getState() {
        return state;
    }

    public void markCompleted() {
        state = ProcessingState.PROJECT_COMPLETED;
    }

    public void markRemoved() {
        state = ProcessingState.PROJECT_REMOVED;
    }
}
