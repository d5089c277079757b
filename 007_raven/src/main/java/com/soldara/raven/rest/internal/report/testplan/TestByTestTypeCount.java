package com.soldara.raven.rest.internal.report.testplan;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The tests of a test plan counted by kind of test type: manual, cucumber, generic and others.
 */
@DoNotObfuscate
public class TestByTestTypeCount {

    @JsonProperty
    private final TestTypeCountBean manualType;
    @JsonProperty
    private final TestTypeCountBean cucumberType;
    @JsonProperty
    private final TestTypeCountBean genericType;
    @JsonProperty
    private final TestTypeCountBean otherType;

    /**
     * Each count is wrapped in its own TestTypeCountBean, so the JSON reads e.g. "manualType":
     * {"count": 3} rather than a bare number. The four counts are not checked against any total.
     */
    public TestByTestTypeCount(long manual, long cucumber, long generic, long other) {
        this.manualType = new TestTypeCountBean(manual);
        this.cucumberType = new TestTypeCountBean(cucumber);
        this.genericType = new TestTypeCountBean(generic);
        this.otherType = new TestTypeCountBean(other);
    }

    public TestTypeCountBean getManualType() {
        return manualType;
    }

    public TestTypeCountBean getCucumberType() {
        return cucumberType;
    }

    public TestTypeCountBean getGenericType() {
        return genericType;
    }

    public TestTypeCountBean getOtherType() {
        return otherType;
    }
}
