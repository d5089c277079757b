package com.soldara.raven.beans;

import com.soldara.raven.model.TestRun;

/**
 * Read-only precondition view. It pairs the key, summary, type name and condition text with one
 * TestRun.
 */
public class PreCondResultBean {
    private String key;
    private String summary;
    private String type;
    private TestRun testRun;
    private String conditions;

    public PreCondResultBean(String key, String summary, String type, TestRun testRun, String conditions) {
        this.key = key;
        this.summary = summary;
        this.type = type;
        this.testRun = testRun;
        this.conditions = conditions;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getType() {
        return type;
    }

    public TestRun getTestRun() {
        return testRun;
    }

    public String getConditions() {
        return conditions;
    }
}
