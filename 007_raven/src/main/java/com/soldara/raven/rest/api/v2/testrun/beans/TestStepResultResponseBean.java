package com.soldara.raven.rest.api.v2.testrun.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The outcome of updating a step result: its id, the ids of the evidences added and the messages
 * of evidences that could not be added.
 */
@DoNotObfuscate
public class TestStepResultResponseBean {

    @JsonProperty
    private final int id;
    @JsonProperty
    private final List<Integer> addedEvidences;
    @JsonProperty
    private final List<String> warnings;

    /**
     * Both lists are stored as given, not copied, so changes the caller makes to them later still
     * show in the serialized response.
     */
    public TestStepResultResponseBean(int id, List<Integer> addedEvidences, List<String> warnings) {
        this.id = id;
        this.addedEvidences = addedEvidences;
        this.warnings = warnings;
    }

    public int getId() {
        return id;
    }

    public List<Integer> getAddedEvidences() {
        return addedEvidences;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
