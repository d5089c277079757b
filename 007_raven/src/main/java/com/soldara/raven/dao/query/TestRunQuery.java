package com.soldara.raven.dao.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A query on test runs that selects one id column ("testId", "testExecId" or "id"), optionally
 * distinct, of the runs of the given tests, in the given statuses and archived or not.
 */
public class TestRunQuery {

    /**
     * The names select accepts. getColumn maps them to TEST_ISSUE_ID, TEST_EXEC_ISSUE and ID.
     */
    private static final List<String> COLUMNS = Arrays.asList("testId", "testExecId", "id");

    private String column;
    private boolean distinct;
    private List<Long> testIds;
    private List<Long> statusIds = Collections.emptyList();
    private Boolean archived;

    /**
     * Any other name, including null, throws IllegalArgumentException.
     */
    public TestRunQuery select(String column) {
        if (!COLUMNS.contains(column)) {
            throw new IllegalArgumentException("Unknown test run column " + column);
        }
        this.column = column;
        return this;
    }

    public TestRunQuery selectColumn(String column) {
        return select(column);
    }

    public TestRunQuery distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    /**
     * Only runs of these tests.
     */
    public TestRunQuery testIds(List<Long> testIds) {
        this.testIds = testIds;
        return this;
    }

    /**
     * Only runs in these statuses; empty for all.
     */
    public TestRunQuery statusIds(List<Long> statusIds) {
        // Null becomes empty, so getStatusIds never returns null.
        this.statusIds = statusIds == null ? Collections.emptyList() : statusIds;
        return this;
    }

    /**
     * Only runs whose archived flag has this value.
     */
    public TestRunQuery withFlag(boolean archived) {
        // Once set, the flag cannot be cleared back to null on this instance.
        this.archived = archived;
        return this;
    }

    /**
     * Throws IllegalStateException until select has been called. Returns this same mutable
     * instance.
     */
    public TestRunQuery build() {
        if (column == null) {
            throw new IllegalStateException("No column selected");
        }
        return this;
    }

    /**
     * The entity column of the selected column.
     */
    public String getColumn() {
        return "testId".equals(column) ? "TEST_ISSUE_ID" : "testExecId".equals(column) ? "TEST_EXEC_ISSUE" : "ID";
    }

    public boolean isDistinct() {
        return distinct;
    }

    /**
     * Null for runs of any test.
     */
    public List<Long> getTestIds() {
        return testIds;
    }

    public List<Long> getStatusIds() {
        return statusIds;
    }

    /**
     * Null for archived and not archived runs.
     */
    public Boolean getArchived() {
        return archived;
    }
}
