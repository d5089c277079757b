/*
 * Wraps a Jira navigable field as a Test Execution column on a Test Plan, taking id, name and
 * sortability from the field. The assignee gets a dedicated i18n label for name and header, the
 * Test Sets custom field only for the header, and equality is by column id alone.
 */
package com.soldara.raven.layout.columns.testplan;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;
import com.soldara.raven.util.CustomFieldUtil;

/**
 * Navigable field column item for Raven issues.
 * It implements {@link com.soldara.raven.layout.columns.NavigableFieldColumnItem} for regular navigable fields
 */
public class TestPlanTestExecFieldColumnItem implements NavigableFieldColumnItem {

  private final NavigableField field;

  public TestPlanTestExecFieldColumnItem(NavigableField field) {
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
    }

    return field.getName();
  }

  @Override
  public String getColumnHeaderLabel() {
    // The Test Sets custom field is looked up on each call; its header uses a dedicated label
    // while getName keeps the field's own name.
    CustomField testsets = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TESTSETS);
    if (field.getId().equals(testsets.getId())) {
      return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.test-sets.name");
    }
    if (field.getId().equals(IssueFieldConstants.ASSIGNEE)) {
      return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.issue-assignee.name");
    }

    return field.getName();
  }

  @Override
  public boolean isSortable() {
    // Sortable only when the field reports at least one sort field.
    return !field.getSortFields(false).isEmpty();
  }

  @Override
  public NavigableField getField() {
    return field;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Any ColumnLayoutItem with the same id compares equal, including TestPlanTestExecColumnItem
    // constants.
    if (!(o instanceof ColumnLayoutItem)) return false;

    ColumnLayoutItem field = (ColumnLayoutItem) o;

    if (getId() == null && field.getId() != null) return false;
    if (getId() != null && field.getId() == null) return false;
    if (!getId().equals(field.getId())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hash uses the id only, in line with equals.
    return getId() != null ? getId().hashCode() : 0;
  }

}
