package com.soldara.raven.parameterizedtest.dataset.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A dataset: the parameters (with their values) of the entity named by the key.
 */
public class DatasetBean {

    private final List<DatasetRow> rows;
    private final DatasetKey key;

    public DatasetBean(List<DatasetRow> rows, DatasetKey key) {
        // Copied, so later changes to the caller's list do not show here; a null list throws
        // NullPointerException.
        this.rows = new ArrayList<>(rows);
        this.key = key;
    }

    public List<DatasetRow> getRows() {
        return rows;
    }

    /** The parameter definitions of the dataset, in the order of its rows. */
    public List<ParamDefinition> getParameters() {
        // One definition per row, duplicates included.
        return rows.stream().map(DatasetRow::getParamDefinition).collect(Collectors.toList());
    }

    public DatasetKey getKey() {
        return key;
    }
}
