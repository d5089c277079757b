/*
 * Holds time-tracking figures for a test run as a JSON data object for both Jackson 1 and Jackson
 * 2. The fields are private and have no setters, so the paired @JsonProperty annotations are what
 * let either mapper read and write them.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;

@DoNotObfuscate
public class TimeTrackingCMJ {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long elapsedTime;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long startTime;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<Long> workLogIds;

    public TimeTrackingCMJ() {
    }

    /**
     * Stores the given list reference as is, so later changes to that list show through this
     * object.
     */
    public TimeTrackingCMJ(long elapsedTime, long startTime, List<Long> workLogIds) {
        this.elapsedTime = elapsedTime;
        this.startTime = startTime;
        this.workLogIds = workLogIds;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<Long> getWorkLogIds() {
        return workLogIds;
    }
}
