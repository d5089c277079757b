package com.soldara.raven.beans.cucumber;

public class EmbeddingBean {
    /**
     * The underscore matches the report key mime_type, so renaming this field stops it being read.
     */
    private String mime_type;
    private String data;

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
