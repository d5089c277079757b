package com.soldara.raven.beans.customfields;

/**
 * A custom field and its invalid values, held together as one string.
 */
public class ValidationErrorBean {
    private CustomFieldBean customField;
    private String invalidValues;

    public ValidationErrorBean(CustomFieldBean customField, String invalidValues) {
        this.customField = customField;
        this.invalidValues = invalidValues;
    }

    public CustomFieldBean getCustomField() {
        return customField;
    }

    public String getInvalidValues() {
        return invalidValues;
    }
}
