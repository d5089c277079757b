/*
 * Immutable JSON summary of the dataset behind a test run: an invalid flag plus counts of
 * iterations and parameters, stored as given with no range checks.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationDatasetTestRunBean {

    @JsonProperty
    private final boolean isInvalid;

    @JsonProperty
    private final int numberOfIterations;

    @JsonProperty
    private final int numberOfParameters;

    /**
     * The counts are primitive int, so they serialize as numbers and can never be null. Absent
     * data can only be expressed as a number such as 0.
     */
    public MigrationDatasetTestRunBean(boolean isInvalid, int numberOfIterations, int numberOfParameters) {
        this.isInvalid = isInvalid;
        this.numberOfIterations = numberOfIterations;
        this.numberOfParameters = numberOfParameters;
    }

    public boolean getIsInvalid() {
        return isInvalid;
    }

    public int getNumberOfIterations() {
        return numberOfIterations;
    }

    public int getNumberOfParameters() {
        return numberOfParameters;
    }
}
