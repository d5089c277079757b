package com.soldara.raven.beans.customfields.rest;

import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.model.customfields.CustomFieldType2;

public class WikiTextFieldBean extends TestStepCustomFieldBean {
    private WikiFieldBean value;

    public WikiFieldBean getValue() {
        return value;
    }

    public WikiTextFieldBean(String name, WikiFieldBean value, CustomFieldType2 fieldType) {
        super(name, fieldType);
        this.value = value;
    }

    @Override
    public String valueToString(String separator) {
        // A missing bean or missing raw text gives an empty string, never null. The separator is
        // unused because there is a single value.
        return value == null || value.getRaw() == null ? "" : value.getRaw();
    }
}
