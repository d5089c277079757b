package com.soldara.raven.rest.internal.report.testplan;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * How many tests of a test plan have one kind of test type.
 */
@DoNotObfuscate
public class TestTypeCountBean {

    /**
     * Wrapped in an object so each kind of test type is serialized as {"count": n}.
     */
    @JsonProperty
    private final long count;

    public TestTypeCountBean(long count) {
        this.count = count;
    }

    public long getCount() {
        return count;
    }
}
