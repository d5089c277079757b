package com.soldara.raven.beans.customfields.rest;

import com.soldara.raven.model.customfields.CustomFieldType2;
import java.util.List;
import java.util.stream.Collectors;

public class OptionFieldBean extends TestStepCustomFieldBean {
    private List<SelectOptionFieldBean> value;

    public List<SelectOptionFieldBean> getValue() {
        return value;
    }

    public OptionFieldBean(String name, List<SelectOptionFieldBean> value, CustomFieldType2 fieldType) {
        super(name, fieldType);
        this.value = value;
    }

    /**
     * Joins option values with the given separator, e.g. A and B with ", " give "A, B"; null gives
     * an empty string.
     */
    @Override
    public String valueToString(String separator) {
        return value == null ? "" : value.stream().map(SelectOptionFieldBean::getValue).collect(Collectors.joining(separator));
    }
}
