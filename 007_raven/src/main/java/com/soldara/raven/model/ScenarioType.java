package com.soldara.raven.model;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * The kind of a Cucumber test's scenario.
 */
public enum ScenarioType {
    SCENARIO("Scenario"),
    SCENARIO_OUTLINE("Scenario Outline"),
    UNKNOWN("Unknown");

    private final String label;

    ScenarioType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * getLabel, getName and getValue all return the label.
     */
    public String getName() {
        return label;
    }

    public String getValue() {
        return label;
    }

    /**
     * Matches the constant name or the label, ignoring case; anything else, null included, gives
     * UNKNOWN.
     */
    public static ScenarioType forName(String name) {
        // Example: "SCENARIO_OUTLINE" and "scenario outline" both give SCENARIO_OUTLINE. Null
        // matches nothing and gives UNKNOWN.
        return Stream.of(values())
                .filter(type -> StringUtils.equalsIgnoreCase(type.name(), name) || StringUtils.equalsIgnoreCase(type.label, name))
                .findFirst()
                .orElse(UNKNOWN);
    }
}
