package com.soldara.raven.parameterizedtest.dataset.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A dataset: the parameters (with their values) of the entity named by the key.
 */
public class DatasetBean {

    private final List<DatasetRow> rows;
    private final DatasetKey key;

    public DatasetBean(List<DatasetRow> rows, DatasetKey key) {
        this.rows = new ArrayList<>(rows);
        this.key = key;
    }

    public List<DatasetRow> getRows() {
        return rows;
    }

    public DatasetKey getKey() {
        return key;
    }
}
