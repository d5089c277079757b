package com.soldara.raven.layout.columns.issuesearch;

import com.atlassian.jira.issue.fields.NavigableField;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;

/**
 * Issue search column backed by a Jira navigable field; identity is the field id.
 */
public class IssueSearchColumnLayoutItem implements NavigableFieldColumnItem {

  private final NavigableField field;

  public IssueSearchColumnLayoutItem(NavigableField field) {
    this.field = field;
  }

  /**
   * Equal to the field id, so a native item with the same id replaces this column.
   */
  @Override
  public String getId() {
    return field.getId();
  }

  @Override
  public String getName() {
    return field.getName();
  }

  /**
   * The header and the name are both the field name.
   */
  @Override
  public String getColumnHeaderLabel() {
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
}
