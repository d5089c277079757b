package com.soldara.raven.reports.groupedtestruns.service;

import com.soldara.raven.reports.groupedtestruns.beans.TestRunsSummaryFiltersBean;

import org.apache.commons.lang3.StringUtils;

/**
 * The saved filter the test runs of a chart are taken from; a blank id means no filter
 */
public final class TestRunFilterCriteria {

  private final String savedFilterId;

  private TestRunFilterCriteria(String savedFilterId) {
    this.savedFilterId = savedFilterId;
  }

  public static TestRunFilterCriteria fromFiltersBean(TestRunsSummaryFiltersBean bean) {
    // A null bean, an empty id or a whitespace-only id all give null, meaning no saved filter. For
    // example, " 42 " becomes "42".
    return new TestRunFilterCriteria(bean == null ? null : StringUtils.trimToNull(bean.getSavedFilter()));
  }

  /**
   * The trimmed saved filter id, or null for no filter
   */
  public String getSavedFilterId() {
    return savedFilterId;
  }
}
