package com.soldara.raven.layout.columns.requirement;

/**
 * Describes a built-in column of the Test Coverage layout
 */
public interface TestCoverageColumnSpec {

  /**
   * Layouts and saved sorting match columns by this id.
   */
  String getId();

  /**
   * The i18n key of the column name
   */
  String getName();

  /**
   * The i18n key of the column header, or null to use the name
   */
  String getLabel();

  boolean isSortable();
}
