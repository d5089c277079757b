package com.soldara.raven.zephyrimport.service.impl;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The outcome of converting one Zephyr entity.
 */
public enum ConversionStatus {
    SUCCESS,
    SUCCESS_WITH_ERRORS,
    FAILED;

    public static final Long NO_ELEMENTS = 0L;

    /**
     * Unmodifiable, so it can only serve as a starting value. reduceSumResults never writes to its
     * inputs.
     */
    public static final Map<ConversionStatus, Long> EMPTY_COUNTER = Collections.unmodifiableMap(new EnumMap<>(ConversionStatus.class));

    /**
     * Adds the counts of both maps per status into a new map.
     */
    public static Map<ConversionStatus, Long> reduceSumResults(Map<ConversionStatus, Long> first, Map<ConversionStatus, Long> second) {
        // For example {SUCCESS=2} and {SUCCESS=1, FAILED=1} give {SUCCESS=3, FAILED=1}.
        Map<ConversionStatus, Long> sum = new EnumMap<>(ConversionStatus.class);
        first.forEach((status, count) -> sum.merge(status, count, Long::sum));
        second.forEach((status, count) -> sum.merge(status, count, Long::sum));
        return sum;
    }
}
