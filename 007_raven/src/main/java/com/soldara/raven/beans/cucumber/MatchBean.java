package com.soldara.raven.beans.cucumber;

/**
 * location is kept as a single unparsed string.
 */
public class MatchBean {
    private String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
