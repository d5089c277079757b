package com.soldara.raven.layout.columns;

/**
 * A column that can be shown in a column layout
 */
public interface ColumnLayoutItem {

  /**
   * Key matched against saved and configured column ids.
   */
  String getId();

  String getName();

  String getColumnHeaderLabel();

  boolean isSortable();
}
