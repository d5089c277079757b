package com.soldara.raven.parameterizedtest.dataset.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One parameter of a dataset with its values, one for each row.
 */
public class DatasetRow {

    private final ParamDefinition paramDefinition;
    private final List<ParamValue> values;

    public DatasetRow(ParamDefinition paramDefinition, List<ParamValue> values) {
        this.paramDefinition = paramDefinition;
        // The row holds its own copy, and a null list throws. The getter returns that copy, which
        // callers can change.
        this.values = new ArrayList<>(values);
    }

    public ParamDefinition getParamDefinition() {
        return paramDefinition;
    }

    public ParamDefinition getDefinition() {
        return paramDefinition;
    }

    public List<ParamValue> getValues() {
        return values;
    }
}
