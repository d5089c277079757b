package com.soldara.raven.beans.customfields;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public class DataCustomFieldValueBean extends CustomFieldValueBean {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * There is no no-argument constructor, so Jackson builds the bean here. The property names
     * must match the JSON keys.
     */
    @JsonCreator
    public DataCustomFieldValueBean(@JsonProperty("entityId") int entityId, @JsonProperty("customField") CustomFieldBean customField, @JsonProperty("value") String value) {
        super(entityId, customField);
        this.value = value;
    }

    @Override
    public boolean fieldValueIsEmpty() {
        // Null, empty and whitespace-only values, e.g. "  ", all count as empty.
        return StringUtils.isBlank(value);
    }

    @Override
    public DataCustomFieldValueBean deepClone() {
        // The String value needs no copy since it is immutable; the CustomFieldBean is the same
        // reference.
        return new DataCustomFieldValueBean(getEntityId(), getCustomField(), value);
    }
}
