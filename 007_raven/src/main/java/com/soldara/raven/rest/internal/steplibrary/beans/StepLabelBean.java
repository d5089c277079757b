package com.soldara.raven.rest.internal.steplibrary.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A label of the automated step library.
 */
@DoNotObfuscate
public class StepLabelBean {

    /**
     * An int id, while the step ids in AutoStepBean are longs.
     */
    @JsonProperty
    private final int id;
    @JsonProperty
    private final String name;

    public StepLabelBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
