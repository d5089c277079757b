package com.soldara.raven.layout.columns;

import com.atlassian.jira.issue.fields.NavigableField;

/**
 * A column backed by a Jira navigable field
 */
public interface NavigableFieldColumnItem extends ColumnLayoutItem {

  /**
   * The field whose column view HTML renders this column.
   */
  NavigableField getField();
}
