package com.soldara.raven.reports.groupedtestruns.beans;

/**
 * The saved filter the test runs summary and list gadgets are restricted to
 */
public class TestRunsSummaryFiltersBean {

  private final String savedFilter;

  public TestRunsSummaryFiltersBean(String savedFilter) {
    // Kept as the gadget sent it, untrimmed. TestRunFilterCriteria trims it and turns a blank into
    // null.
    this.savedFilter = savedFilter;
  }

  /**
   * The saved filter id as the gadget sent it; may be null or blank
   */
  public String getSavedFilter() {
    return savedFilter;
  }
}
