/*
 * Adapts a Jira navigable field into a column for a test run list, taking its id and sortability
 * from the field. The assignee field gets a plugin i18n key for both name and header, and the
 * field equal to the custom field behind the test-sets key gets a test-sets header while getName
 * keeps the field's own name. Equality and hash code depend only on the id.
 */
package com.soldara.raven.layout.columns.testrun;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;
import com.soldara.raven.util.CustomFieldUtil;

public class TestRunColumnLayoutItem implements NavigableFieldColumnItem {

    private final NavigableField field;

    public TestRunColumnLayoutItem(final NavigableField field) {
        this.field = field;
    }

    @Override
    public String getId() {
        return field.getId();
    }

    @Override
    public String getName() {
        // Assignee is matched by its fixed system field id.
        if (field.getId().equals("assignee")) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()
                    .getText("column-layout.issue-assignee.name");
        } else {
            return field.getName();
        }
    }

    @Override
    public String getColumnHeaderLabel() {
    	// Resolved on each call rather than cached, so the header follows the field currently
    	// bound to the test-sets key.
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
        // Sortable only if the field reports one or more sort fields.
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
        // Matching is by id across all ColumnLayoutItem types, so a field column and a native
        // column sharing an id are equal.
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
