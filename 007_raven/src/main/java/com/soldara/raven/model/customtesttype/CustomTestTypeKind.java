package com.soldara.raven.model.customtesttype;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * The kind of a test type option: how tests of that type are defined.
 */
public enum CustomTestTypeKind {
    STEPS("Steps"),
    GHERKIN("Gherkin"),
    UNSTRUCTURED("Unstructured"),
    NONE("None");

    private final String value;

    CustomTestTypeKind(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the display value, such as "Steps", not the constant name STEPS.
     */
    public String getName() {
        return value;
    }

    /**
     * Matches the value or the constant name, ignoring case.
     *
     * @throws IllegalArgumentException for any other text, null included
     */
    public static CustomTestTypeKind forValue(String kind) {
        // "gherkin", "Gherkin" and "GHERKIN" all give GHERKIN; "none" gives NONE here, unlike in
        // isValidKind.
        return Stream.of(values())
                .filter(k -> StringUtils.equalsIgnoreCase(k.value, kind) || StringUtils.equalsIgnoreCase(k.name(), kind))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown test type kind: " + kind));
    }

    /**
     * True for a kind a test type can be given; NONE is not one.
     */
    public static boolean isValidKind(String kind) {
        // Uses the same matching as forValue but never throws; null and "None" give false.
        return Stream.of(values())
                .filter(k -> k != NONE)
                .anyMatch(k -> StringUtils.equalsIgnoreCase(k.value, kind) || StringUtils.equalsIgnoreCase(k.name(), kind));
    }
}
