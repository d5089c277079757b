package com.soldara.raven.reports.groupedtestruns.grouping;

import java.util.Objects;

/**
 * A field test runs can be grouped by: a field of the run itself, a field of its test, a system
 * field of its test issue, or a custom field. The id is what the gadgets send as the grouping.
 */
public final class GroupingField {

    /**
     * Where the value of a grouping field is read from.
     */
    public enum Type {
        /** A field of the test run: assignee, executed by, status. */
        TEST_RUN,
        /** A field of the run's test: test type, test version. */
        TEST,
        /** A system field of the run's test issue: priority, components, labels, ... */
        ISSUE,
        /** A custom field, read from the test issue or else from the test execution. */
        CUSTOM
    }

    /**
     * Ids of the TEST_RUN and TEST fields that the chart data provider matches. An ISSUE field
     * uses the system field id, e.g. "priority", and a CUSTOM field uses its custom field id.
     */
    public static final String TESTRUN_ASSIGNEE = "testrun_assignee";
    public static final String TESTRUN_EXECUTED_BY = "testrun_executed_by";
    public static final String TESTRUN_STATUS = "testrun_status";
    public static final String TEST_TYPE = "test_type";
    public static final String TEST_VERSION = "test_version";

    private final String id;
    private final String name;
    private final String label;
    private final Type type;

    public GroupingField(final String id, final String name, final String label, final Type type) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /**
     * The field's own name, e.g. "Assignee".
     */
    public String getName() {
        return name;
    }

    /**
     * The name as shown where fields of runs, tests and issues are listed together, e.g. "Test Run
     * Assignee"; the name when the field needs no qualifier.
     */
    public String getLabel() {
        return label;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupingField)) {
            return false;
        }
        final GroupingField other = (GroupingField) o;
        // Name and label take no part in equality. The same id under two types stays two distinct
        // groupings.
        return Objects.equals(id, other.id) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same two members that equals compares, so equal fields land in the same set
        // or map bucket.
        return Objects.hash(id, type);
    }
}
