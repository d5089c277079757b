package com.soldara.raven.beans.customfields;

import com.soldara.raven.dao.bean.StepKey;

/**
 * A custom field value together with the key of the step it belongs to.
 */
public class ValueWithStep {
    private StepKey step;
    private CustomFieldValueBean value;

    public ValueWithStep(StepKey step, CustomFieldValueBean value) {
        this.step = step;
        this.value = value;
    }

    public StepKey getStep() {
        return step;
    }

    public CustomFieldValueBean getValue() {
        return value;
    }
}
