package com.soldara.raven.parameterizedtest.dataset.bean;

/**
 * The value of a parameter in one row (iteration) of a dataset, by the index of the row.
 */
public class ParamValue {

    private final String value;
    private final int index;

    /**
     * The index is the row of the value. DatasetMementoManager copies it into a DatasetParameter's
     * row index.
     */
    public ParamValue(String value, int index) {
        this.value = value;
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    /** Same as {@link #getIndex()}. */
    public int getRank() {
        return index;
    }
}
