/*
 * Wraps a Jira navigable field as a column layout item, taking id, name and sortability from the
 * field. The assignee field carries a dedicated i18n label for both name and header, and equality
 * rests on the column id alone.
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
public class TestSetFieldColumnItemTwo implements NavigableFieldColumnItem {

  private final NavigableField field;

  public TestSetFieldColumnItemTwo(NavigableField field) {
    this.field = field;
  }

  @Override
  public String getId() {
    return field.getId();
  }

  @Override
  public String getName() {
    // Assignee uses its own message key for the label; every other field uses field.getName().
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
    // Sortable only when the field supplies at least one sort field.
    return !field.getSortFields(false).isEmpty();
  }

  @Override
  public NavigableField getField() {
    return field;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Any ColumnLayoutItem, enum columns included, is equal when the ids match.
    if (!(o instanceof ColumnLayoutItem)) return false;

    ColumnLayoutItem field = (ColumnLayoutItem) o;

    if (getId() == null && field.getId() != null) return false;
    if (getId() != null && field.getId() == null) return false;
    if (!getId().equals(field.getId())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hash uses only the id, matching equals.
    return getId() != null ? getId().hashCode() : 0;
  }

}
