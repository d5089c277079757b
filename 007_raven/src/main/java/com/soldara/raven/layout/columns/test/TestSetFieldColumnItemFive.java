/*
 * Wraps a Jira navigable field as a column layout item, taking id, name and sortability straight
 * from the field. The assignee field is given a dedicated i18n label for both name and header, and
 * two items are equal when their column ids match.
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
public class TestSetFieldColumnItemFive implements NavigableFieldColumnItem {

  private final NavigableField field;

  public TestSetFieldColumnItemFive(NavigableField field) {
    this.field = field;
  }

  @Override
  public String getId() {
    return field.getId();
  }

  @Override
  public String getName() {
    // The assignee is the only field whose name comes from a message key; all others use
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
    // Sortable only when the field has at least one sort field.
    return !field.getSortFields(false).isEmpty();
  }

  @Override
  public NavigableField getField() {
    return field;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Any ColumnLayoutItem with the same id compares equal, enum columns included.
    if (!(o instanceof ColumnLayoutItem)) return false;

    ColumnLayoutItem field = (ColumnLayoutItem) o;

    if (getId() == null && field.getId() != null) return false;
    if (getId() != null && field.getId() == null) return false;
    if (!getId().equals(field.getId())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hash is derived from the id alone, consistent with equals.
    return getId() != null ? getId().hashCode() : 0;
  }

}
