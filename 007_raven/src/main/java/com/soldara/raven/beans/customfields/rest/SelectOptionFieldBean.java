package com.soldara.raven.beans.customfields.rest;

/**
 * Has no setters, so the option's id and display value are fixed at construction.
 */
public class SelectOptionFieldBean {
    private int id;
    private String value;

    public SelectOptionFieldBean(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
