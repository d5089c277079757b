package com.soldara.raven.beans;

import java.util.Map;

/**
 * Unlike TestSetTestBean, keeps no rank, and its fields map holds only string values.
 */
public class TestTestSetEntryBean {
    private Long id;
    private String key;
    private String summary;
    private Map<String, String> fields;

    public TestTestSetEntryBean(Long id, String key, String summary, Map<String, String> fields) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.fields = fields;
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

    public Map<String, String> getFields() {
        return fields;
    }
}
