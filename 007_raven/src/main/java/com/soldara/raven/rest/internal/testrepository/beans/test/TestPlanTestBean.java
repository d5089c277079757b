package com.soldara.raven.rest.internal.testrepository.beans.test;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test in a test plan's folder, with its status in the plan.
 */
@DoNotObfuscate
public class TestPlanTestBean extends TestBean {

    @JsonProperty
    private final String status;
    @JsonProperty
    private final String statusColor;

    /**
     * status and statusColor are serialized next to the id, key and summary of TestBean.
     */
    public TestPlanTestBean(Long id, String key, String summary, String status, String statusColor) {
        super(id, key, summary);
        this.status = status;
        this.statusColor = statusColor;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusColor() {
        return statusColor;
    }
}
