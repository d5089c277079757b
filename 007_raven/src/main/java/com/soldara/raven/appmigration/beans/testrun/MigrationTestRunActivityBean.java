/*
 * Immutable JSON pair tying one MigrationActivityBean to the id of its test run. The activity is
 * held by reference, so setters called on it later change what this pair serializes.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunActivityBean {
    @JsonProperty
    private final String testRunID;

    @JsonProperty
    private final MigrationActivityBean activity;

    public MigrationTestRunActivityBean (String testRunID, MigrationActivityBean activity) {
        this.testRunID = testRunID;
        this.activity = activity;
    }

    public String getTestRunID() {
        return testRunID;
    }

    public MigrationActivityBean getActivity() {
        return activity;
    }
}
