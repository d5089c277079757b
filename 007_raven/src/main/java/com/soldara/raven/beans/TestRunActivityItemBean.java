package com.soldara.raven.beans;

/**
 * One field change, with the old and new values held as strings.
 */
public class TestRunActivityItemBean {
    private Integer id;
    private String field;
    private String oldValue;
    private String newValue;

    public TestRunActivityItemBean(Integer id, String field, String oldValue, String newValue) {
        this.id = id;
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Integer getId() {
        return id;
    }

    public String getField() {
        return field;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    /**
     * Leaves id null. The id is a boxed Integer so that it can be absent.
     */
    public TestRunActivityItemBean(String field, String oldValue, String newValue) {
        this(null, field, oldValue, newValue);
    }
}
