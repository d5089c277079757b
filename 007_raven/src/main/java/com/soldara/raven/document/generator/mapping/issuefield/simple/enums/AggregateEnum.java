/*
 * Lists the time-tracking sub-values a template can request, each bound to the exact string it is
 * looked up by, with raw and formatted variants for estimates and time spent.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum AggregateEnum {

    ORIGINAL_ESTIMATE("OriginalEstimate"),
    ORIGINAL_ESTIMATE_FORMATTED("OriginalEstimateFormatted"),
    REMAINING_ESTIMATE("RemainingEstimate"),
    REMAINING_ESTIMATE_FORMATTED("RemainingEstimateFormatted"),
    TIME_SPENT("TimeSpent"),
    TIME_SPENT_FORMATTED("TimeSpentFormatted");

    private String name;

    AggregateEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The match is case-sensitive and whole-string, and an unknown or null name yields an empty
     * Optional.
     */
    public static Optional<AggregateEnum> getByName(String name) {
        return Arrays
                .stream(AggregateEnum.values())
                .filter(ae -> ae.getName().equals(name))
                .findFirst();
    }

}
