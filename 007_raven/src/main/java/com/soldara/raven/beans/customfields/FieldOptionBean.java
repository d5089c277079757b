package com.soldara.raven.beans.customfields;

/**
 * One option of a field, with its id and rank. It has no setters, so it cannot change once built.
 */
public class FieldOptionBean {
    private int id;
    private String value;
    private int rank;

    public FieldOptionBean(int id, String value, int rank) {
        this.id = id;
        this.value = value;
        this.rank = rank;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }
}
