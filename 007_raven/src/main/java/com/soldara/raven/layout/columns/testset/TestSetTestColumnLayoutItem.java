/*
 * Presents a Jira navigable field as a column of a test set's test list, using the field's id,
 * name and sort fields. Unlike the test plan and test run field columns, only the assignee field
 * gets replacement text; every other field shows its own name in both the selector and the header.
 * Equality and hashing depend on the id only.
 */
package com.soldara.raven.layout.columns.testset;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.NavigableField;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public class TestSetTestColumnLayoutItem implements TestSetTestLayoutItem {

    private final NavigableField field;

    public TestSetTestColumnLayoutItem(final NavigableField field) {
        this.field = field;
    }

    @Override
    public String getId() {
        return field.getId();
    }

    @Override
    public String getName() {
        if (field.getId().equals("assignee")) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()
                    .getText("column-layout.issue-assignee.name");
        } else {
            return field.getName();
        }
    }

    @Override
    public String getColumnHeaderLabel() {
        // The header follows the same rule as getName, so both texts always match.
        if (field.getId().equals("assignee")) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()
                    .getText("column-layout.issue-assignee.name");
        } else {
            return field.getName();
        }
    }

    @Override
    public boolean isSortable() {
        // True when the field offers at least one sort field.
        return !field.getSortFields(false).isEmpty();
    }

    @Override
    public NavigableField getField() {
        return field;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ColumnLayoutItem)) {
            return false;
        }

        final ColumnLayoutItem item = (ColumnLayoutItem) o;

        if (getId() == null && item.getId() != null) {
            return false;
        }
        if (getId() != null && item.getId() == null) {
            return false;
        }

        if (!getId().equals(item.getId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the id's hash so that items equal under equals share a hash code, as hash-based
        // collections require.
        return getId() != null ? getId().hashCode() : 0;
    }
}
