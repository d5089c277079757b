/*
 * Wraps a Jira navigable field as a column in requirement test coverage views, choosing text by
 * field id. Assignee and priority get fixed translated text. For the header only, the custom field
 * registered under the TEST_TESTSETS key also gets its own translated label. Any other field shows
 * its own name. Sortability comes from the field's sort fields, and equality and hash code depend
 * only on the id.
 */
package com.soldara.raven.layout.columns.requirement;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;
import com.soldara.raven.util.CustomFieldUtil;

public class TestCoverageColumnLayoutItem implements NavigableFieldColumnItem {

    private final NavigableField field;

    public TestCoverageColumnLayoutItem(NavigableField field) {
        this.field = field;
    }

    @Override
    public String getId() {
        return field.getId();
    }

    @Override
    public String getName() {
        if (field.getId().equals(IssueFieldConstants.ASSIGNEE)) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.issue-assignee.name");
        } else if (field.getId().equals(IssueFieldConstants.PRIORITY)) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("common.label.priority");
        } else  {
            return field.getName();
        }
    }

    @Override
    public String getColumnHeaderLabel() {

        // The custom field is looked up on every call. When the lookup returns null, the test-sets
        // branch is skipped and the checks below decide the label.
        CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TESTSETS);

        // The null test has to come before customField.getId(), because calling getId on a null
        // lookup result would throw.
        if (customField != null && field.getId().equals(customField.getId())) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.test-sets.name");
        } else if (field.getId().equals(IssueFieldConstants.ASSIGNEE)) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.issue-assignee.name");
        }else if (field.getId().equals(IssueFieldConstants.PRIORITY)) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.req-priority.name");
        } else {
            return field.getName();
        }
    }

    @Override
    public boolean isSortable() {
        // The column is sortable only if the field returns at least one sort field.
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
        // The hash uses the same id as equals, with zero for a null id.
        return getId() != null ? getId().hashCode() : 0;
    }

}
