/*
 * Wraps a Jira navigable field as a column layout item, taking id, name and sortability from the
 * field itself. The assignee field is relabelled with a dedicated i18n text for both name and
 * header, and equality is by column id alone.
 */
package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.NavigableField;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;

/**
 * Navigable field column item for Raven issues.
 * It implements {@link com.soldara.raven.layout.columns.NavigableFieldColumnItem} for regular navigable fields
 */
public class TestSetFieldColumnItem implements NavigableFieldColumnItem {

  private final NavigableField field;

  public TestSetFieldColumnItem(NavigableField field) {
    this.field = field;
  }

  @Override
  public String getId() {
    return field.getId();
  }

  @Override
  public String getName() {
    // Assignee gets its own message key instead of the field's name; every other field returns
    // field.getName().
    if (field.getId().equals(IssueFieldConstants.ASSIGNEE)) {
      return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("column-layout.issue-assignee.name");
    }

    return field.getName();
  }

  @Override
  public String getColumnHeaderLabel() {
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
    // Any ColumnLayoutItem may compare equal, including the enum columns, as long as the ids
    // match.
    if (!(o instanceof ColumnLayoutItem)) return false;

    ColumnLayoutItem field = (ColumnLayoutItem) o;

    if (getId() == null && field.getId() != null) return false;
    if (getId() != null && field.getId() == null) return false;
    if (!getId().equals(field.getId())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hash uses the id only, matching equals.
    return getId() != null ? getId().hashCode() : 0;
  }

}
