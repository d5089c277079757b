package com.soldara.raven.beans.customfields;

import org.apache.commons.lang3.StringUtils;

public class DataCustomFieldValueBean extends CustomFieldValueBean {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DataCustomFieldValueBean(int entityId, CustomFieldBean customField, String value) {
        super(entityId, customField);
        this.value = value;
    }

    @Override
    public boolean fieldValueIsEmpty() {
        return StringUtils.isBlank(value);
    }

    @Override
    public DataCustomFieldValueBean deepClone() {
        return new DataCustomFieldValueBean(getEntityId(), getCustomField(), value);
    }
}
