package com.soldara.raven.appmigration.beans.reports;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.appmigration.beans.preflight.PreFlightBean;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Report written before the migration: the outcome of the pre-flight check.
 */
@DoNotObfuscate
public class PreMigrationReport {

    @JsonProperty
    private final PreFlightBean preFlight;

    /**
     * The pre-flight outcome is stored as it is. A null value is not rejected here.
     */
    public PreMigrationReport(PreFlightBean preFlight) {
        this.preFlight = preFlight;
    }

    public PreFlightBean getPreFlight() {
        return preFlight;
    }
}
