package com.soldara.raven.customfield.bean;

import com.soldara.raven.beans.customfields.ValueWithStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The values of one step field on the steps of a test.
 */
public class CustomFieldValue2 {

    private final List<ValueWithStep> values;

    public CustomFieldValue2(List<ValueWithStep> values) {
        // The list is copied, so later changes to the caller's list leave this value unchanged.
        this.values = new ArrayList<>(values);
    }

    public List<ValueWithStep> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Two values are equal when their step values are equal in the same order.
        return o instanceof CustomFieldValue2 && values.equals(((CustomFieldValue2) o).values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }
}
