package com.soldara.raven.appmigration.model;

/**
 * A test call memento of a migrated test run: the called test and the call it descends from.
 */
public class ExampleRef {

    private final long id;
    private final int testRunId;
    private final Integer testCallId;
    private final long calledIssueId;
    private final Long ancestorTestCallMementoId;

    /**
     * testCallId and ancestorTestCallMementoId are the only values that may be null. The other ids
     * are primitives.
     */
    public ExampleRef(long id, int testRunId, Integer testCallId, long calledIssueId, Long ancestorTestCallMementoId) {
        this.id = id;
        this.testRunId = testRunId;
        this.testCallId = testCallId;
        this.calledIssueId = calledIssueId;
        this.ancestorTestCallMementoId = ancestorTestCallMementoId;
    }

    public long getId() {
        return id;
    }

    public int getTestRunId() {
        return testRunId;
    }

    public Integer getTestCallId() {
        return testCallId;
    }

    public long getCalledIssueId() {
        return calledIssueId;
    }

    public Long getAncestorTestCallMementoId() {
        return ancestorTestCallMementoId;
    }
}
