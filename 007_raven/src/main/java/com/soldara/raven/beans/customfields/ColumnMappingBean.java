package com.soldara.raven.beans.customfields;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps import column indexes to a custom field or a test call column. The two maps are
 * independent, so one index may appear in both.
 */
public class ColumnMappingBean {
    private Map<Integer, CustomFieldBean> mappedCustomFieldsByColumnIndex;
    private Map<Integer, ImportTestCallColumn> mappedTestCallsByColumnIndex;

    public ColumnMappingBean() {
    }

    public Map<Integer, CustomFieldBean> getMappedCustomFieldsByColumnIndex() {
        return mappedCustomFieldsByColumnIndex;
    }

    public void setMappedCustomFieldsByColumnIndex(Map<Integer, CustomFieldBean> mappedCustomFieldsByColumnIndex) {
        this.mappedCustomFieldsByColumnIndex = mappedCustomFieldsByColumnIndex;
    }

    public Map<Integer, ImportTestCallColumn> getMappedTestCallsByColumnIndex() {
        return mappedTestCallsByColumnIndex;
    }

    public void setMappedTestCallsByColumnIndex(Map<Integer, ImportTestCallColumn> mappedTestCallsByColumnIndex) {
        this.mappedTestCallsByColumnIndex = mappedTestCallsByColumnIndex;
    }

    /**
     * Returns null both when the whole map is unset and when the column has no entry, so callers
     * need not check the map first.
     */
    public CustomFieldBean getMappedCustomField(int columnIndex) {
        return mappedCustomFieldsByColumnIndex == null ? null : mappedCustomFieldsByColumnIndex.get(columnIndex);
    }

    public ImportTestCallColumn getMappedTestCall(int columnIndex) {
        return mappedTestCallsByColumnIndex == null ? null : mappedTestCallsByColumnIndex.get(columnIndex);
    }

    /**
     * A key that is present but holds a null value also reads as unmapped.
     */
    public boolean columnIndexIsMappedToACustomField(int columnIndex) {
        return getMappedCustomField(columnIndex) != null;
    }

    public boolean columnIndexIsMappedToATestCall(int columnIndex) {
        return getMappedTestCall(columnIndex) != null;
    }
}
