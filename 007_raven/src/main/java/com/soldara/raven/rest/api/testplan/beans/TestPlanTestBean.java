package com.soldara.raven.rest.api.testplan.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test of a test plan with its status in that plan.
 */
@DoNotObfuscate
public class TestPlanTestBean {

    /**
     * Jackson serialises the fields through these annotations, so id, key and latestStatus are the
     * names in the JSON.
     */
    @JsonProperty
    private final Long id;
    @JsonProperty
    private final String key;
    @JsonProperty
    private final String latestStatus;

    public TestPlanTestBean(Long id, String key, String latestStatus) {
        this.id = id;
        this.key = key;
        this.latestStatus = latestStatus;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getLatestStatus() {
        return latestStatus;
    }
}
