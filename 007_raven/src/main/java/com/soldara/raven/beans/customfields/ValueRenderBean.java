package com.soldara.raven.beans.customfields;

/**
 * Base for a value plus whatever each subclass needs to render it.
 */
public abstract class ValueRenderBean {
    private CustomFieldValueBean value;

    public ValueRenderBean(CustomFieldValueBean value) {
        this.value = value;
    }

    public CustomFieldValueBean getValue() {
        return value;
    }
}
