package com.soldara.raven.rest.internal.testrepository.beans.test;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test in a test repository folder: its id, key and summary.
 */
@DoNotObfuscate
public class TestBean {

    @JsonProperty
    private final Long id;
    @JsonProperty
    private final String key;
    @JsonProperty
    private final String summary;

    /**
     * Nothing is checked; nulls are serialized as given. Subclasses add their fields alongside
     * these three.
     */
    public TestBean(Long id, String key, String summary) {
        this.id = id;
        this.key = key;
        this.summary = summary;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }
}
