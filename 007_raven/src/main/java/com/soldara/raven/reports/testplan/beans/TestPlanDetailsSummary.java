package com.soldara.raven.reports.testplan.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The success rates of a test plan's report row: of all its tests, and of its tests in each test
 * environment (the runs without an environment under "-"). A rate is the percentage of the tests
 * with a final status whose status is successful.
 */
@DoNotObfuscate
public class TestPlanDetailsSummary {

    @JsonProperty
    private final double successRate;
    @JsonProperty
    private final Map<String, Double> environmentSuccessRate;

    public TestPlanDetailsSummary(double successRate, Map<String, Double> environmentSuccessRate) {
        this.successRate = successRate;
        // The copy keeps the insertion order, which is the order of the environment columns; null
        // becomes an empty map.
        this.environmentSuccessRate = environmentSuccessRate != null ? new LinkedHashMap<>(environmentSuccessRate) : new LinkedHashMap<>();
    }

    public double getSuccessRate() {
        return successRate;
    }

    public Map<String, Double> getEnvironmentSuccessRate() {
        return environmentSuccessRate;
    }
}
