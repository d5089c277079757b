package com.soldara.raven.rest.internal.testrepository.beans.test;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A test retrieved for a test repository, or the error that kept it from being read.
 */
@DoNotObfuscate
public class TestBean2 {

    @JsonProperty
    private final Long id;
    @JsonProperty
    private final String key;
    @JsonProperty
    private final String summary;
    @JsonProperty
    private final String error;

    /**
     * Private, so beans come only from the two factories: a readable one has no error, an
     * unreadable one has no summary.
     */
    private TestBean2(Long id, String key, String summary, String error) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.error = error;
    }

    public static TestBean2 fromIssue(Issue issue) {
        return new TestBean2(issue.getId(), issue.getKey(), issue.getSummary(), null);
    }

    /**
     * The arguments run error, key, id, unlike the constructor's id, key, summary, error.
     */
    public static TestBean2 fromError(String error, String key, Long id) {
        return new TestBean2(id, key, null, error);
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

    public String getError() {
        return error;
    }

    /**
     * Validity rests on error alone, so fromError with a null error gives a valid bean.
     */
    public boolean isValid() {
        return error == null;
    }
}
