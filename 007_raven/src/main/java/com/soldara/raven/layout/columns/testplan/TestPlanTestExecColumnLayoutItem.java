/*
 * Wraps a Jira navigable field as a column for a test plan's test execution list, taking the id,
 * name and sort support from the field. Two fields get other text: the assignee field uses a
 * plugin i18n key, and the field matching the custom field registered under the test-sets key gets
 * a test-sets header. Equality and hashing rest on the id alone, so it equals any column item with
 * the same id.
 */
package com.soldara.raven.layout.columns.testplan;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;
import com.soldara.raven.util.CustomFieldUtil;

public class TestPlanTestExecColumnLayoutItem implements NavigableFieldColumnItem {

    private final NavigableField field;

    public TestPlanTestExecColumnLayoutItem(final NavigableField field) {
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
    	// The test-sets custom field is looked up on every call, so the comparison follows
    	// whatever field that key resolves to at the time.
    	final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TESTSETS);
    	 if (field.getId().equals(customField.getId())) {
   	      return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.test-sets.name");
   	    } else if (field.getId().equals("assignee")) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()
                    .getText("column-layout.issue-assignee.name");
        } else {
            return field.getName();
        }
    }

    @Override
    public boolean isSortable() {
        // A column counts as sortable only when the field yields at least one sort field.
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
        // Any ColumnLayoutItem, enum columns included, can compare equal if its id is the same.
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
        return getId() != null ? getId().hashCode() : 0;
    }
}
