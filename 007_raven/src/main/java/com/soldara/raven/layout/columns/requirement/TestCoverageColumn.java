package com.soldara.raven.layout.columns.requirement;

/**
 * Built-in (i.e., non-navigable) columns of the Test Coverage layout
 */
public enum TestCoverageColumn implements TestCoverageColumnSpec {

  /**
   * The status of the test in the selected requirement scope
   */
  SCOPED_STATUS("scoped_status", "column-layout.test-coverage.status.name", null, true);

  private final String key;
  private final String name;
  private final String label;
  private final boolean sortable;

  /**
   * A null label means the header uses the name's i18n key.
   */
  TestCoverageColumn(String key, String name, String label, boolean sortable) {
    this.key = key;
    this.name = name;
    this.label = label;
    this.sortable = sortable;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String getId() {
    // The id is the key, so saved layouts and sorting refer to this column as "scoped_status".
    return key;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public boolean isSortable() {
    return sortable;
  }
}
