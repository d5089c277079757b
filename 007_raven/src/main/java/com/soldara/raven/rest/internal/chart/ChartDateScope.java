package com.soldara.raven.rest.internal.chart;

import java.util.stream.Stream;

/**
 * How a chart's dates are chosen: implicitly from the data, by the last N time frames, or by a
 * custom span.
 */
public enum ChartDateScope {
    IMPLICIT("implicit"), TIME_FRAME("timeFrame"), CUSTOM("custom");

    private final String name;

    ChartDateScope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the scope name or the constant name, ignoring case; null when nothing matches.
     */
    public static ChartDateScope fromName(String name) {
        // Both "timeFrame" and "TIME_FRAME" match TIME_FRAME. A null name matches nothing, so
        // callers get null and must check for it.
        return Stream.of(values())
                .filter(scope -> scope.name.equalsIgnoreCase(name) || scope.name().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }
}
