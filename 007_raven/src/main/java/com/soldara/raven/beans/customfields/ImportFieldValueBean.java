package com.soldara.raven.beans.customfields;

import com.soldara.raven.model.TestStep;

/**
 * One value to import, with the field it belongs to and the test step it is written into.
 */
public class ImportFieldValueBean {
    private TestStep destination;
    private CustomFieldBean field;
    private CustomFieldValueBean value;

    public ImportFieldValueBean(TestStep destination, CustomFieldBean field, CustomFieldValueBean value) {
        this.destination = destination;
        this.field = field;
        this.value = value;
    }

    public TestStep getDestination() {
        return destination;
    }

    public CustomFieldBean getField() {
        return field;
    }

    public CustomFieldValueBean getValue() {
        return value;
    }
}
