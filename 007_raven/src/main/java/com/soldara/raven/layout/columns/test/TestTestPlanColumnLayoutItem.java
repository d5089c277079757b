/*
 * Wraps a Jira navigable field as a column for test plans shown from the test side. It implements
 * TestColumnItem, which the getField override shows must declare that method. The id comes from
 * the field, and sortability depends on whether the field returns sort fields. Assignee gets fixed
 * translated text, and other fields show their own name. Equality and hash code use only the id.
 */
package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.NavigableField;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public class TestTestPlanColumnLayoutItem implements TestColumnItem {

    private final NavigableField field;

    public TestTestPlanColumnLayoutItem(NavigableField field) {
        this.field = field;
    }

    @Override
    public String getId() {
        return field.getId();
    }

    @Override
    public String getName() {
        // The assignee is identified by field id. The name and header share one key, so they read
        // the same.
        if (field.getId().equals(IssueFieldConstants.ASSIGNEE)) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.issue-assignee.name");
        } else {
            return field.getName();
        }
    }

    @Override
    public String getColumnHeaderLabel() {
        if (field.getId().equals(IssueFieldConstants.ASSIGNEE)) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.issue-assignee.name");
        } else {
            return field.getName();
        }
    }

    @Override
    public boolean isSortable() {
        // The column is sortable exactly when the field lists at least one sort field.
        return !field.getSortFields(false).isEmpty();
    }

    @Override
    public NavigableField getField() {
        return field;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Equality is checked against the base column interface, so ids decide the result across
        // column classes.
        if (!(o instanceof ColumnLayoutItem)) {
            return false;
        }

        ColumnLayoutItem item = (ColumnLayoutItem) o;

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
        // The hash follows the id used by equals, with zero for a null id.
        return getId() != null ? getId().hashCode() : 0;
    }

}
