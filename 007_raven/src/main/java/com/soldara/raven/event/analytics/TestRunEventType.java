/*
 * Test run analytics actions, each bound to a function that turns a test run analytics bean into a
 * map. Callers use convertBeanToMap, which applies the constant's function, and every resulting
 * map carries the "Test Run" category. Status updates record a "Type" of "Step" or "Iteration"
 * plus the name of the matching status from the bean. Reset and merge share one builder that
 * records only whether the run is data driven.
 */
package com.soldara.raven.event.analytics;

import com.soldara.raven.model.TestRunAnalyticsBean;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public enum TestRunEventType {

    /**
     * Both status-update constants share the title "Update Test Run Status", and only their
     * converters tell step changes from iteration changes, so getTitle alone cannot separate them.
     */
    STEP_RESULT_STATUS_UPDATE("Update Test Run Status", TestRunEventType::convertStepResultStatusUpdateBeanToMap),
    ITERATION_STATUS_UPDATE("Update Test Run Status", TestRunEventType::convertIterationStatusUpdateBeanToMap),
    /**
     * RESET and MERGE share one converter, so they give identical maps for the same bean; only
     * their titles differ.
     */
    RESET("Reset Test Run", TestRunEventType::convertResetOrMergeBeanToMap),
    MERGE("Merge Test Run", TestRunEventType::convertResetOrMergeBeanToMap);

    private String title;
    private Function<TestRunAnalyticsBean, Map<String, Object>> beanToMapConverter;
    private static final String CATEGORY = "Test Run";

    TestRunEventType(String title, Function<TestRunAnalyticsBean, Map<String, Object>> beanToMapConverter) {
        this.title = title;
        this.beanToMapConverter = beanToMapConverter;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Delegates to the converter chosen in the constant's declaration, and each call returns a new
     * map.
     */
    public Map<String, Object> convertBeanToMap(TestRunAnalyticsBean testRunAnalyticsBean) {
        return this.beanToMapConverter.apply(testRunAnalyticsBean);
    }

    /**
     * Reads the step result status, so the bean must have one: a null status throws
     * NullPointerException on getName. For example, a status named S gives {Type=Step, Status=S,
     * Category=Test Run}.
     */
    private static Map<String, Object> convertStepResultStatusUpdateBeanToMap(TestRunAnalyticsBean testRunAnalyticsBean) {
        final Map<String, Object> testRunAnalyticsMap = new HashMap<>();
        testRunAnalyticsMap.put("Type", "Step");
        testRunAnalyticsMap.put("Status", testRunAnalyticsBean.getStepResultStatus().getName());
        testRunAnalyticsMap.put("Category", CATEGORY);
        return testRunAnalyticsMap;
    }

    /**
     * Has the same shape as the step builder, but reads the iteration status and sets "Type" to
     * "Iteration".
     */
    private static Map<String, Object> convertIterationStatusUpdateBeanToMap(TestRunAnalyticsBean testRunAnalyticsBean) {
        final Map<String, Object> testRunAnalyticsMap = new HashMap<>();
        testRunAnalyticsMap.put("Type", "Iteration");
        testRunAnalyticsMap.put("Status", testRunAnalyticsBean.getIterationStatus().getName());
        testRunAnalyticsMap.put("Category", CATEGORY);
        return testRunAnalyticsMap;
    }

    private static Map<String, Object> convertStatusUpdateBeanToMap(TestRunAnalyticsBean testRunAnalyticsBean) {
        final Map<String, Object> testRunAnalyticsMap = new HashMap<>();
        testRunAnalyticsMap.put("Type", "Overall");
        testRunAnalyticsMap.put("Status", testRunAnalyticsBean.getStatus().getName());
        testRunAnalyticsMap.put("Category", CATEGORY);
        return testRunAnalyticsMap;
    }

    private static Map<String, Object> convertInitiatedBeanToMap(TestRunAnalyticsBean testRunAnalyticsBean) {
        final Map<String, Object> testRunAnalyticsMap = new HashMap<>();
        testRunAnalyticsMap.put("Iteration Count", testRunAnalyticsBean.getIterationCount());
        testRunAnalyticsMap.put("Step Count", testRunAnalyticsBean.getStepCount());
        testRunAnalyticsMap.put("Params Count", testRunAnalyticsBean.getParamsCount());
        testRunAnalyticsMap.put("IsDataDriven", testRunAnalyticsBean.isDataDriven());
        testRunAnalyticsMap.put("Category", CATEGORY);
        return testRunAnalyticsMap;
    }

    /**
     * Keeps only the data-driven flag under "IsDataDriven", with no status entry.
     */
    private static Map<String, Object> convertResetOrMergeBeanToMap(TestRunAnalyticsBean testRunAnalyticsBean) {
        final Map<String, Object> testRunAnalyticsMap = new HashMap<>();
        testRunAnalyticsMap.put("IsDataDriven", testRunAnalyticsBean.isDataDriven());
        testRunAnalyticsMap.put("Category", CATEGORY);
        return testRunAnalyticsMap;
    }
}
