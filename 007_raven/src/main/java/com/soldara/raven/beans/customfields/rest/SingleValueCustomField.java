package com.soldara.raven.beans.customfields.rest;

/**
 * Test run custom field holding one string value, which may be null.
 */
public class SingleValueCustomField extends TestRunCustomFieldBean {
    private String value;

    public SingleValueCustomField(long id, String name, String value) {
        super(id, name);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
