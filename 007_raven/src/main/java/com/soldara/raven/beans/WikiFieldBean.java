package com.soldara.raven.beans;

/**
 * Holds the same text twice, raw and rendered. The setters let a mapper fill an empty instance.
 */
public class WikiFieldBean {
    private String raw;
    private String rendered;

    public WikiFieldBean() {
    }

    public WikiFieldBean(String raw, String rendered) {
        this.raw = raw;
        this.rendered = rendered;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public String getRendered() {
        return rendered;
    }

    public void setRendered(String rendered) {
        this.rendered = rendered;
    }
}
