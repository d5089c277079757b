package com.soldara.raven.rest.internal.report.testplan;

import com.soldara.raven.DoNotObfuscate;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The tests of a test plan counted by their status name, with the total, the count in a final
 * status and the count in a successful status.
 */
@DoNotObfuscate
public class ProgressByStatusCount {

    /**
     * Keyed by status name. The map is stored as given, not copied.
     */
    @JsonProperty
    private final Map<String, Double> countByStatus;
    @JsonProperty
    private final double totalCount;
    @JsonProperty
    private final double finalCount;
    @JsonProperty
    private final double successCount;

    /**
     * Nothing here checks that the map values add up to totalCount, or that finalCount and
     * successCount do not exceed it.
     */
    public ProgressByStatusCount(Map<String, Double> countByStatus, double totalCount, double finalCount, double successCount) {
        this.countByStatus = countByStatus;
        this.totalCount = totalCount;
        this.finalCount = finalCount;
        this.successCount = successCount;
    }

    public Map<String, Double> getCountByStatus() {
        return countByStatus;
    }

    public double getTotalCount() {
        return totalCount;
    }

    public double getFinalCount() {
        return finalCount;
    }

    public double getSuccessCount() {
        return successCount;
    }
}
