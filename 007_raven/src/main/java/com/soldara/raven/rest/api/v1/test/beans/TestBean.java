package com.soldara.raven.rest.api.v1.test.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.TestStepWikiBean;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A test as the public API shows it: the issue, its test type and version, its rank where it is
 * listed, its steps (when the definition is asked for) and its pre-conditions.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TestBean {

    @JsonProperty
    private Long id;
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
    /**
     * Holds the version's name, not its id. It is null when no version or name was found, and
     * NON_NULL then omits it.
     */
    @JsonProperty
    private String testVersion;
    /**
     * Set only when the test is built as part of a listing. Otherwise null and left out of the
     * output.
     */
    @JsonProperty
    private Integer rank;
    /**
     * Null when the definition was not asked for, so the property is then absent. An empty list
     * would instead mean a test with no steps.
     */
    @JsonProperty
    private List<TestStepWikiBean> steps;
    /**
     * The JSON name is the singular field name, precondition. The list is ordered with ranks from
     * 1.
     */
    @JsonProperty
    private List<PreconditionBean> precondition;
    /**
     * A primitive, so it is always written, even under NON_NULL.
     */
    @JsonProperty
    private boolean archived;

    public TestBean() {
    }

    public TestBean(Long id, String key, String self, String reporter, String assignee, String type, String testVersion,
                    Integer rank, List<TestStepWikiBean> steps, List<PreconditionBean> precondition, boolean archived) {
        this.id = id;
        this.key = key;
        this.self = self;
        this.reporter = reporter;
        this.assignee = assignee;
        this.type = type;
        this.testVersion = testVersion;
        this.rank = rank;
        this.steps = steps;
        this.precondition = precondition;
        this.archived = archived;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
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

    public String getTestVersion() {
        return testVersion;
    }

    public Integer getRank() {
        return rank;
    }

    public List<TestStepWikiBean> getSteps() {
        return steps;
    }

    public List<PreconditionBean> getPrecondition() {
        return precondition;
    }

    public boolean isArchived() {
        return archived;
    }
}
