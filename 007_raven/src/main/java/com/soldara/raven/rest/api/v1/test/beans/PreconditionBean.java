package com.soldara.raven.rest.api.v1.test.beans;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A pre-condition of a test as the public API lists it.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreconditionBean {

    @JsonProperty
    private Long id;
    /**
     * The 1-based position among the test's preconditions, as TestBeanFactoryImpl numbers them:
     * the first one gets 1.
     */
    @JsonProperty
    private int rank;
    @JsonProperty
    private String key;
    @JsonProperty
    private String self;
    @JsonProperty
    private String reporter;
    @JsonProperty
    private String assignee;
    @JsonProperty
    private String type;
    @JsonProperty
    private String condition;
    @JsonProperty
    private boolean archived;

    /**
     * Jackson builds the bean through this constructor, then fills the annotated fields. Unknown
     * input properties are ignored.
     */
    public PreconditionBean() {
    }

    public PreconditionBean(Long id, int rank, String key, String self, String reporter, String assignee,
                            String type, String condition, boolean archived) {
        this.id = id;
        this.rank = rank;
        this.key = key;
        this.self = self;
        this.reporter = reporter;
        this.assignee = assignee;
        this.type = type;
        this.condition = condition;
        this.archived = archived;
    }

    public Long getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    /**
     * The JSON name of the key comes from the annotated field, key. This getter's different name
     * does not rename it.
     */
    public String getPreconditionKey() {
        return key;
    }

    public String getSelf() {
        return self;
    }

    public String getReporter() {
        return reporter;
    }

    public String getAssignee() {
        return assignee;
    }

    public String getType() {
        return type;
    }

    public String getCondition() {
        return condition;
    }

    public boolean isArchived() {
        return archived;
    }
}
