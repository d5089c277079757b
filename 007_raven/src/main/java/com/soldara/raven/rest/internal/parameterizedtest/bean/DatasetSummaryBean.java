/*
 * Mutable holder for a dataset's summary: label, title, description and three integer counts. It
 * has no Jackson annotations, so any JSON mapping depends on the getter and setter names.
 */
package com.soldara.raven.rest.internal.parameterizedtest.bean;

public class DatasetSummaryBean {
    private String label;
    private int valueSize;
    private int size;
    private int count;
    private String description;
    private String title;

    /**
     * A new instance has every count at 0 and every string null, and each value has to be set on
     * its own.
     */
    public DatasetSummaryBean(){}

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getValueSize() {
        return valueSize;
    }

    public void setValueSize(int valueSize) {
        this.valueSize = valueSize;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
