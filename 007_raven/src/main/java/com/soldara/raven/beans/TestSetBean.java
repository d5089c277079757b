package com.soldara.raven.beans;

import com.atlassian.jira.issue.Issue;

public class TestSetBean {
    private Long id;
    private String key;
    private String summary;
    private int count;

    public TestSetBean(Long id, String key, String summary, int count) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.count = count;
    }

    /**
     * Without a count, stores -1 as the count, which callers can read as "no count supplied".
     */
    public TestSetBean(Issue issue) {
        this(issue, -1);
    }

    public TestSetBean(Issue issue, int count) {
        // The issue must not be null; id, key and summary are read from it once, here.
        this(issue.getId(), issue.getKey(), issue.getSummary(), count);
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public int getCount() {
        return count;
    }
}
