/*
 * Immutable JSON record of one example outcome within a test run. It holds a status string and a
 * duration as a primitive long, which serializes as a number and can never be null.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunExampleBean {

    @JsonProperty
    private final String status;

    @JsonProperty
    private final long duration;

    public MigrationTestRunExampleBean(String status, long duration) {
        this.status = status;
        this.duration = duration;
    }

    public String getStatus() {
        return status;
    }

    public long getDuration() {
        return duration;
    }
}
