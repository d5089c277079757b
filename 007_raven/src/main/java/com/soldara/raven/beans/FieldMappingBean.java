/*
 * JSON holder for a list of source-to-target custom field pairs. The no-arg constructor and setter
 * let Jackson fill it in, and the list stays null until set.
 */
package com.soldara.raven.beans;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class FieldMappingBean {

    @JsonProperty
    private List<FieldMatchBean> fieldMatchBeans;

    public FieldMappingBean() {
    }

    public FieldMappingBean(List<FieldMatchBean> fieldMatchBeans) {
        this.fieldMatchBeans = fieldMatchBeans;
    }

    public List<FieldMatchBean> getFieldMatchBeans() {
        return fieldMatchBeans;
    }

    public void setFieldMatchBeans(List<FieldMatchBean> fieldMatchBeans) {
        this.fieldMatchBeans = fieldMatchBeans;
    }
}
