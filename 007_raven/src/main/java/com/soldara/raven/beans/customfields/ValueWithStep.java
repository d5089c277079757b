package com.soldara.raven.beans.customfields;

import com.soldara.raven.model.TestStep;

public class ValueWithStep {
    private TestStep step;
    private CustomFieldValueBean value;

    public ValueWithStep(TestStep step, CustomFieldValueBean value) {
        this.step = step;
        this.value = value;
    }

    public TestStep getStep() {
        return step;
    }

    public CustomFieldValueBean getValue() {
        return value;
    }
}
