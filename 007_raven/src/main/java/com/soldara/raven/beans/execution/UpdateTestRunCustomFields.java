package com.soldara.raven.beans.execution;

/**
 * Custom field update pairing a field id with a value whose type depends on the field. id defaults
 * to 0.
 */
public class UpdateTestRunCustomFields<T> {
    private int id;
    private T value;

    public UpdateTestRunCustomFields() {
    }

    public UpdateTestRunCustomFields(int id, T value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
