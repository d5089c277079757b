/*
 * Pairs a column label with a Jira navigable field that may be null; getField wraps it in an
 * Optional, so callers must handle columns that have only a label.
 */
package com.soldara.raven.gadget.testrunslist.beans;

import com.atlassian.jira.issue.fields.NavigableField;

import java.util.Optional;

import javax.annotation.Nullable;

public class ColumnField {

    @Nullable
    private final NavigableField field;

    private final String label;

    public ColumnField(@Nullable NavigableField field, String label) {
        this.field = field;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Optional<NavigableField> getField() {
        return Optional.ofNullable(field);
    }
}
