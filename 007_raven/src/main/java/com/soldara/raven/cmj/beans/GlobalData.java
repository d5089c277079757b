/*
 * Carries two maps from String keys to Integer values, one for test status and one for test step
 * status, written to JSON under their field names. There are no setters, so values come from the
 * two-argument constructor or from field-level deserialization.
 */
package com.soldara.raven.cmj.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.Map;

/**
 * A bean that aggregates global data.
 */
@DoNotObfuscate
public class GlobalData {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Map<String, Integer> testStatus;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Map<String, Integer> testStepStatus;

    public GlobalData() {
    }

    public GlobalData(final Map<String, Integer> testStatus, final Map<String, Integer> testStepStatus) {
        this.testStatus = testStatus;
        this.testStepStatus = testStepStatus;
    }

    public Map<String, Integer> getTestStatus() {
        return testStatus;
    }

    public Map<String, Integer> getTestStepStatus() {
        return testStepStatus;
    }
}
