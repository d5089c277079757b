/*
 * Wraps a Jira navigable field as a column layout item, reading id, name and sortability from the
 * field. The assignee field uses a dedicated i18n label for both name and header, and equality
 * between items depends only on the column id.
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
public class TestSetFieldColumnItemFour implements NavigableFieldColumnItem {

  private final NavigableField field;

  public TestSetFieldColumnItemFour(NavigableField field) {
    this.field = field;
  }

  @Override
  public String getId() {
    return field.getId();
  }

  @Override
  public String getName() {
    // Only the assignee is relabelled through a message key; every other field keeps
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
    // Counts as sortable only if the field offers at least one sort field.
    return !field.getSortFields(false).isEmpty();
  }

  @Override
  public NavigableField getField() {
    return field;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Equality accepts any ColumnLayoutItem, enum columns included, whose id matches.
    if (!(o instanceof ColumnLayoutItem)) return false;

    ColumnLayoutItem field = (ColumnLayoutItem) o;

    if (getId() == null && field.getId() != null) return false;
    if (getId() != null && field.getId() == null) return false;
    if (!getId().equals(field.getId())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hash comes from the id alone, in line with equals.
    return getId() != null ? getId().hashCode() : 0;
  }

}
