package com.soldara.raven.rest.api.v1.test.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An issue as the public API lists it: id, key, summary, REST link, whether it is archived and,
 * for test executions and plans, its test environments.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class IssueBean {

    @JsonProperty
    private Long id;
    @JsonProperty
    private String key;
    @JsonProperty
    private String summary;
    @JsonProperty
    private String self;
    /**
     * A primitive, so it is always written, as false unless set. NON_NULL only drops the null
     * fields.
     */
    @JsonProperty
    private boolean archived;
    @JsonProperty
    private List<String> testEnvironments;
    @JsonProperty
    private String iconUrl;

    /**
     * Jackson builds the bean through this constructor. Unknown input properties are ignored, not
     * rejected.
     */
    public IssueBean() {
    }

    /**
     * Leaves iconUrl and testEnvironments null, so NON_NULL keeps both out of the output.
     */
    public IssueBean(Long id, String key, String summary, String self, boolean archived) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.self = self;
        this.archived = archived;
    }

    /**
     * An issue as the reports show it, with the icon of its issue type.
     */
    public IssueBean(Long id, String key, String summary, String self, String iconUrl) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.self = self;
        this.iconUrl = iconUrl;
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

    public String getSelf() {
        return self;
    }

    public boolean isArchived() {
        return archived;
    }

    public List<String> getTestEnvironments() {
        return testEnvironments;
    }

    public void setTestEnvironments(List<String> testEnvironments) {
        this.testEnvironments = testEnvironments;
    }
}
