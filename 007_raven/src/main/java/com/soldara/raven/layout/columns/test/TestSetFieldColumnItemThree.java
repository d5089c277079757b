/*
 * Wraps a Jira navigable field as a column layout item, with id, name and sortability read from
 * the field. The assignee field gets a dedicated i18n label for both name and header, and items
 * are equal exactly when their column ids are equal.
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
public class TestSetFieldColumnItemThree implements NavigableFieldColumnItem {

  private final NavigableField field;

  public TestSetFieldColumnItemThree(NavigableField field) {
    this.field = field;
  }

  @Override
  public String getId() {
    return field.getId();
  }

  @Override
  public String getName() {
    // Assignee is labelled from its own message key; any other field returns field.getName().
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
    // Sortable only if the field returns at least one sort field.
    return !field.getSortFields(false).isEmpty();
  }

  @Override
  public NavigableField getField() {
    return field;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Equal to any ColumnLayoutItem with the same id, whether a field item or an enum column.
    if (!(o instanceof ColumnLayoutItem)) return false;

    ColumnLayoutItem field = (ColumnLayoutItem) o;

    if (getId() == null && field.getId() != null) return false;
    if (getId() != null && field.getId() == null) return false;
    if (!getId().equals(field.getId())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hash depends only on the id, as equals does.
    return getId() != null ? getId().hashCode() : 0;
  }

}
