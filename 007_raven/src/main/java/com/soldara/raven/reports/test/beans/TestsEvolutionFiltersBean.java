package com.soldara.raven.reports.test.beans;

/**
 * The saved filters the tests evolution chart is restricted to: of tests and of test executions
 */
public class TestsEvolutionFiltersBean {

  private final String testFilterId;
  private final String testExecutionFilterId;

  /**
   * Ids are kept as given, blank or not. ChartFilter.fromBean turns blank ones into null.
   */
  public TestsEvolutionFiltersBean(String testFilterId, String testExecutionFilterId) {
    this.testFilterId = testFilterId;
    this.testExecutionFilterId = testExecutionFilterId;
  }

  public String getTestFilterId() {
    return testFilterId;
  }

  public String getTestExecutionFilterId() {
    return testExecutionFilterId;
  }
}
