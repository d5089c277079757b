package com.soldara.raven.beans.customfields.rest;

import com.soldara.raven.model.customfields.CustomFieldType2;

/**
 * Base of test step custom fields, which carry their name and field type.
 */
public abstract class TestStepCustomFieldBean {
    private String name;
    private CustomFieldType2 fieldType;

    public TestStepCustomFieldBean(String name, CustomFieldType2 fieldType) {
        this.name = name;
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public CustomFieldType2 getFieldType() {
        return fieldType;
    }

    /**
     * Renders the value as text; separator is for subclasses that hold several values.
     */
    public abstract String valueToString(String separator);
}
