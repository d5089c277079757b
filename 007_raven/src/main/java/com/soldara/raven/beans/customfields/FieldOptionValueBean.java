package com.soldara.raven.beans.customfields;

/**
 * One option of an option field; only options with selected set count toward the field's value.
 */
public class FieldOptionValueBean {
    private int id;
    private String value;
    private boolean selected;

    public FieldOptionValueBean(int id, String value, boolean selected) {
        this.id = id;
        this.value = value;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public boolean getSelected() {
        return selected;
    }
}
