package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A new context of the test type (or pre-condition type) field: its name, description and
 * projects, or global.
 */
@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateContextBean {

    /**
     * Unknown request properties are ignored. Missing booleans stay false and missing objects stay
     * null.
     */
    @JsonProperty
    private String name;
    @JsonProperty
    private Long[] projectIds;
    @JsonProperty
    private boolean testType;
    @JsonProperty
    private String description;
    @JsonProperty
    private boolean global;

    /**
     * Jackson needs this no-argument constructor to build the bean from a request body.
     */
    public CreateContextBean() {
    }

    public CreateContextBean(String name, Long[] projectIds, boolean testType, String description, boolean global) {
        this.name = name;
        this.projectIds = projectIds;
        this.testType = testType;
        this.description = description;
        this.global = global;
    }

    public String getName() {
        return name;
    }

    public Long[] getProjectIds() {
        return projectIds;
    }

    public boolean isTestType() {
        return testType;
    }

    public String getDescription() {
        return description;
    }

    public boolean isGlobal() {
        return global;
    }
}
