package com.soldara.raven.rest.internal.testrun.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A worklog to register for the time tracked on a test run: the time spent (Jira duration text),
 * when the work started, a comment and the new remaining estimate.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterLogWorkBean {

    @JsonProperty
    private String timeSpent;
    /**
     * Null when the JSON omits it. There are no setters, so Jackson fills the annotated fields
     * directly.
     */
    @JsonProperty
    private Long startDate;
    @JsonProperty
    private String comment;
    @JsonProperty
    private String remainingEstimate;

    public String getTimeSpent() {
        return timeSpent;
    }

    public Long getStartDate() {
        return startDate;
    }

    public String getComment() {
        return comment;
    }

    public String getRemainingEstimate() {
        return remainingEstimate;
    }
}
