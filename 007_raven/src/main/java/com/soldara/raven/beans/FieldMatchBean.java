/*
 * Pairs a source custom field with a target custom field, forming one entry of a FieldMappingBean
 * list. Jackson maps both fields through @JsonProperty, and the no-arg constructor with setters
 * lets it rebuild an instance from JSON.
 */
package com.soldara.raven.beans;

import com.soldara.raven.beans.customfields.CustomFieldBean;

import org.codehaus.jackson.annotate.JsonProperty;

public class FieldMatchBean {

    @JsonProperty
    private CustomFieldBean source;

    @JsonProperty
    private CustomFieldBean target;

    public FieldMatchBean() {
    }

    public FieldMatchBean(CustomFieldBean source, CustomFieldBean target) {
        this.source = source;
        this.target = target;
    }

    public CustomFieldBean getSource() {
        return source;
    }

    public void setSource(CustomFieldBean source) {
        this.source = source;
    }

    public CustomFieldBean getTarget() {
        return target;
    }

    public void setTarget(CustomFieldBean target) {
        this.target = target;
    }
}
