package com.soldara.raven.rest.internal.testrun.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The status a test run gives to one requirement: the requirement issue and the status name,
 * label and color.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestRunRequirementResultBean {

    @JsonProperty
    private Long requirementId;
    @JsonProperty
    private String requirementKey;
    @JsonProperty
    private String requirementSummary;
    @JsonProperty
    private String status;
    @JsonProperty
    private String statusLabel;
    @JsonProperty
    private String statusColor;

    /**
     * Lets Jackson build the bean when reading; unknown properties are ignored.
     */
    public TestRunRequirementResultBean() {
    }

    /**
     * status is the enum name and statusLabel its label; the key and summary are null when the
     * requirement issue is missing.
     */
    public TestRunRequirementResultBean(Long requirementId, String requirementKey, String requirementSummary,
                                        String status, String statusLabel, String statusColor) {
        this.requirementId = requirementId;
        this.requirementKey = requirementKey;
        this.requirementSummary = requirementSummary;
        this.status = status;
        this.statusLabel = statusLabel;
        this.statusColor = statusColor;
    }

    public Long getRequirementId() {
        return requirementId;
    }

    public String getRequirementKey() {
        return requirementKey;
    }

    public String getRequirementSummary() {
        return requirementSummary;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public String getStatusColor() {
        return statusColor;
    }
}
