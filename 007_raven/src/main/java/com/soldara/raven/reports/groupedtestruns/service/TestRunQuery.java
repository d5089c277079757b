package com.soldara.raven.reports.groupedtestruns.service;

import com.soldara.raven.reports.groupedtestruns.beans.TestRunsSummaryFiltersBean;

/**
 * The test runs a summary chart is built from, as the gadget's filters select them
 */
public final class TestRunQuery {

  private final TestRunFilterCriteria criteria;

  private TestRunQuery(TestRunFilterCriteria criteria) {
    this.criteria = criteria;
  }

  public static TestRunQuery fromFilters(TestRunsSummaryFiltersBean filters) {
    // A null filters bean is accepted and yields criteria without a saved filter. The criteria
    // object itself is never null.
    return new TestRunQuery(TestRunFilterCriteria.fromFiltersBean(filters));
  }

  /**
   * The filter criteria of the query
   */
  public TestRunFilterCriteria getCriteria() {
    return criteria;
  }

  /**
   * The trimmed saved filter id, or null for no filter
   */
  public String getSavedFilterId() {
    return criteria.getSavedFilterId();
  }
}
