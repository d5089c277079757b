package com.soldara.raven.beans.customfields.rest;

import java.util.Collections;
import java.util.List;

public class MultipleValuesCustomField extends TestRunCustomFieldBean {
    private List<String> value;

    /**
     * Null becomes an immutable empty list, so getValue never returns null.
     */
    public MultipleValuesCustomField(long id, String name, List<String> value) {
        super(id, name);
        this.value = value == null ? Collections.emptyList() : value;
    }

    @Override
    public List<String> getValue() {
        return value;
    }
}
