package com.soldara.raven.reports.test.service;

import com.soldara.raven.reports.test.beans.TestsEvolutionFiltersBean;

import org.apache.commons.lang3.StringUtils;

/**
 * The saved filters a test chart is restricted to; blank ids mean no filter
 */
public final class ChartFilter {

  private final String testFilterId;
  private final String testExecutionFilterId;

  /**
   * Private, so every instance comes through fromBean and holds trimmed or null ids.
   */
  private ChartFilter(String testFilterId, String testExecutionFilterId) {
    this.testFilterId = testFilterId;
    this.testExecutionFilterId = testExecutionFilterId;
  }

  public static ChartFilter fromBean(TestsEvolutionFiltersBean bean) {
    // trimToNull maps null, empty and whitespace-only ids to null, so callers only test for null.
    // For example, " 42 " becomes "42".
    return new ChartFilter(StringUtils.trimToNull(bean.getTestFilterId()),
        StringUtils.trimToNull(bean.getTestExecutionFilterId()));
  }

  public String getTestFilterId() {
    return testFilterId;
  }

  public String getTestExecutionFilterId() {
    return testExecutionFilterId;
  }
}
