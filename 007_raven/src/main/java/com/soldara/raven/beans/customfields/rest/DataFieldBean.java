package com.soldara.raven.beans.customfields.rest;

import com.soldara.raven.model.customfields.CustomFieldType2;

public class DataFieldBean extends TestStepCustomFieldBean {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DataFieldBean(String name, String value, CustomFieldType2 fieldType) {
        super(name, fieldType);
        this.value = value;
    }

    /**
     * A single value needs no separator; null gives an empty string.
     */
    @Override
    public String valueToString(String separator) {
        return value == null ? "" : value;
    }
}
