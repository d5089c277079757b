package com.soldara.raven.rest.internal.test.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test plan row of a test's test plans table: the issue, its rendered column values and whether
 * it links the test through its filter (dynamically).
 */
@DoNotObfuscate
public class TestTestPlanEntryBean {

    /**
     * Boxed, so the id can be null.
     */
    @JsonProperty
    private Long id;
    @JsonProperty
    private String key;
    @JsonProperty
    private String summary;
    /**
     * Rendered column values; the map is stored as given, not copied.
     */
    @JsonProperty
    private Map<String, String> data;
    /**
     * True when the plan reaches the test through its filter rather than by a direct link.
     */
    @JsonProperty
    private boolean dynamic;

    public TestTestPlanEntryBean(Long id, String key, String summary, Map<String, String> data, boolean dynamic) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.data = data;
        this.dynamic = dynamic;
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

    public Map<String, String> getData() {
        return data;
    }

    public boolean isDynamic() {
        return dynamic;
    }
}
