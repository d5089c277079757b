package com.soldara.raven.beans.customfields;

/**
 * Two values of a custom field, held side by side for comparison.
 */
public class ValueCompareBean {
    private CustomFieldValueBean value;
    private CustomFieldValueBean other;

    public ValueCompareBean(CustomFieldValueBean value, CustomFieldValueBean other) {
        this.value = value;
        this.other = other;
    }

    public CustomFieldValueBean getValue() {
        return value;
    }

    public CustomFieldValueBean getOther() {
        return other;
    }
}
