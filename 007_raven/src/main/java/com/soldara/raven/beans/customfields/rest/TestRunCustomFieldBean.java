package com.soldara.raven.beans.customfields.rest;

/**
 * Base of test run custom fields; each subclass decides what type getValue returns.
 */
public abstract class TestRunCustomFieldBean {
    private long id;
    private String name;

    public TestRunCustomFieldBean(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public abstract Object getValue();
}
