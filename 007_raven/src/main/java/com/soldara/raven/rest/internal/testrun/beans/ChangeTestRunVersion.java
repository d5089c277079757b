package com.soldara.raven.rest.internal.testrun.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Moves the runs of a test in the given test executions to another test version.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeTestRunVersion {

    @JsonProperty
    private String testKey;
    /**
     * A primitive, so it reads as 0 when the JSON omits it.
     */
    @JsonProperty
    private int testVersionId;
    /**
     * Starts empty, so an omitted list reads as empty, but an explicit JSON null still sets null.
     */
    @JsonProperty
    private List<String> testExecKeys = new ArrayList<>();

    public String getTestKey() {
        return testKey;
    }

    public int getTestVersionId() {
        return testVersionId;
    }

    public List<String> getTestExecKeys() {
        return testExecKeys;
    }
}
