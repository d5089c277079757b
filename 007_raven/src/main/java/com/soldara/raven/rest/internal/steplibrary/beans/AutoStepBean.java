package com.soldara.raven.rest.internal.steplibrary.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A step of the automated step library with its labels.
 */
@DoNotObfuscate
public class AutoStepBean {

    /**
     * A primitive long, so the id is never null.
     */
    @JsonProperty
    private final long id;
    @JsonProperty
    private final String step;
    /**
     * The list is stored as given, not copied.
     */
    @JsonProperty
    private final List<String> labels;

    public AutoStepBean(long id, String step, List<String> labels) {
        this.id = id;
        this.step = step;
        this.labels = labels;
    }

    public long getId() {
        return id;
    }

    public String getStep() {
        return step;
    }

    public List<String> getLabels() {
        return labels;
    }
}
