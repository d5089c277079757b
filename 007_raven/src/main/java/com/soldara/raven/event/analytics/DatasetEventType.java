/*
 * Dataset analytics actions, each bound to its own function that turns a dataset summary into an
 * analytics map. Callers go through convertBeanToMap, which applies that constant's function.
 * Every map gets the "Dataset" category; beyond that, defining records the level and three counts,
 * overriding records only the level, and importing records the three counts without the level.
 */
package com.soldara.raven.event.analytics;

import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetSummaryBean;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public enum DatasetEventType {

  DEFINE_DATASET(
      "Define Dataset",
      DatasetEventType::convertDatasetDefinedBeanToMap),
  OVERRIDE_DATASET(
      "Override Dataset",
      DatasetEventType::convertDatasetOverrideBeanToMap),
  IMPORT_DATASET(
      "Import Dataset",
      DatasetEventType::convertDatasetImportBeanToMap);

  private String title;
  /**
   * Set per constant in the enum declaration to a method reference to one of the private static
   * builders below.
   */
  private Function<DatasetSummaryBean, Map<String, Object>> beanToMapConverter;
  private static final String CATEGORY = "Dataset";

  DatasetEventType(
      final String title,
      final Function<DatasetSummaryBean, Map<String, Object>> beanToMapConverter) {
    this.title = title;
    this.beanToMapConverter = beanToMapConverter;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Delegates to the converter chosen in this constant's declaration.
   */
  public Map<String, Object> convertBeanToMap(final DatasetSummaryBean datasetSummaryBean) {
    return this.beanToMapConverter.apply(datasetSummaryBean);
  }

  /**
   * Builds a new mutable map on each call. The label goes under "Level", getValueSize under
   * "Params Count", getSize under "Comb Params Count" and getCount under "Count".
   */
  private static Map<String, Object> convertDatasetDefinedBeanToMap(
      final DatasetSummaryBean datasetSummaryBean) {
    final Map<String, Object> datasetDefinedMap = new HashMap<>();

    datasetDefinedMap.put("Level", datasetSummaryBean.getLabel());
    datasetDefinedMap.put("Params Count", datasetSummaryBean.getValueSize());
    datasetDefinedMap.put("Comb Params Count", datasetSummaryBean.getSize());
    datasetDefinedMap.put("Count", datasetSummaryBean.getCount());
    datasetDefinedMap.put("Category", CATEGORY);

    return datasetDefinedMap;
  }

  /**
   * Records only the label, so override events carry no counts.
   */
  private static Map<String, Object> convertDatasetOverrideBeanToMap(
      final DatasetSummaryBean datasetSummaryBean) {
    final Map<String, Object> datasetDefinedMap = new HashMap<>();

    datasetDefinedMap.put("Level", datasetSummaryBean.getLabel());
    datasetDefinedMap.put("Category", CATEGORY);

    return datasetDefinedMap;
  }

  /**
   * Uses the same count keys as the define builder, but adds no "Level" entry.
   */
  private static Map<String, Object> convertDatasetImportBeanToMap(
      final DatasetSummaryBean datasetSummaryBean) {
    final Map<String, Object> datasetDefinedMap = new HashMap<>();

    datasetDefinedMap.put("Params Count", datasetSummaryBean.getValueSize());
    datasetDefinedMap.put("Comb Params Count", datasetSummaryBean.getSize());
    datasetDefinedMap.put("Count", datasetSummaryBean.getCount());
    datasetDefinedMap.put("Category", CATEGORY);

    return datasetDefinedMap;
  }
}
