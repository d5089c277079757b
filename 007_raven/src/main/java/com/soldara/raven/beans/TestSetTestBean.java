package com.soldara.raven.beans;

import java.util.Map;

/**
 * One test inside a test set, with its rank there. The fields map is stored and returned as given,
 * so a caller's later changes show through.
 */
public class TestSetTestBean {
    private Long id;
    private int rank;
    private String key;
    private String summary;
    private Map<String, Object> fields;

    public TestSetTestBean(Long id, int rank, String key, String summary, Map<String, Object> fields) {
        this.id = id;
        this.rank = rank;
        this.key = key;
        this.summary = summary;
        this.fields = fields;
    }

    public Long getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
