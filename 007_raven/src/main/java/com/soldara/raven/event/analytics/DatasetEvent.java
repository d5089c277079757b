/*
 * Analytics event that pairs a dataset action type with the dataset summary it concerns. The type
 * builds the analytics map and chooses which summary fields to copy into it.
 */
package com.soldara.raven.event.analytics;

import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetSummaryBean;

import java.util.Map;

public class DatasetEvent extends AbstractEvent {

  private DatasetEventType datasetEventType;
  private DatasetSummaryBean datasetAnalyticsBean;

  public DatasetEvent(
      final DatasetEventType datasetEventType, final DatasetSummaryBean datasetAnalyticsBean) {

    this.datasetEventType = datasetEventType;
    this.datasetAnalyticsBean = datasetAnalyticsBean;
  }

  public DatasetEventType getDatasetEventType() {
    return this.datasetEventType;
  }

  public DatasetSummaryBean getDatasetAnalyticsBean() {
    return this.datasetAnalyticsBean;
  }

  public Map<String, Object> convertAnalyticsBeanToMap() {
    // The type's converter picks the keys, and each call builds a new map from the summary's
    // current values. A null type throws NullPointerException here.
    return this.datasetEventType.convertBeanToMap(this.datasetAnalyticsBean);
  }
}
