package com.soldara.raven.appmigration.beans.settings;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test type a test run custom field applies to: the test type value and, where known, its kind.
 */
@DoNotObfuscate
public class TestRunFieldTestType {

    @JsonProperty
    private final String value;

    @JsonProperty
    private final String type;

    /**
     * The constructor is private, so instances only come from the forValue factories.
     */
    private TestRunFieldTestType(String value, String type) {
        this.value = value;
        this.type = type;
    }

    /**
     * The kind is left null when it is not known, so readers must allow a missing type.
     */
    public static TestRunFieldTestType forValue(String value) {
        return new TestRunFieldTestType(value, null);
    }

    public static TestRunFieldTestType forValue(String value, String type) {
        return new TestRunFieldTestType(value, type);
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
