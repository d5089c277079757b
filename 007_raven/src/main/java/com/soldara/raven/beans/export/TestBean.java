package com.soldara.raven.beans.export;

public class TestBean {
    private long id;
    private long rank;
    private String key;
    private String summary;

    public TestBean(long id, long rank, String key, String summary) {
        this.id = id;
        this.rank = rank;
        this.key = key;
        this.summary = summary;
    }

    public long getId() {
        return id;
    }

    public long getRank() {
        return rank;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }
}
