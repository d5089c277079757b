/*
 * A mutable pair of two strings that keeps Object's equality and hashing, because it overrides
 * neither.
 */
package com.soldara.raven.reports.test.service;

public class StringPair {
    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
