/*
 * Represents one test step status for JSON: id, name, description, color and the name of its
 * linked test run status. It is built either from field values or from a TestStepStatus. Only the
 * name is mutable afterwards.
 */
package com.soldara.raven.cmj.beans.globalsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.statuses.steps.TestStepStatus;

@DoNotObfuscate
public class TestStepStatusCMJBean {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String description;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String color;

    /**
     * Holds the linked test run status as its name string only, not as an id or an object.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String testRunStatus;

    public TestStepStatusCMJBean() {
    }

    public TestStepStatusCMJBean(final int id, final String name, final String description, final String color, final String testRunStatus) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.color = color;
        this.testRunStatus = testRunStatus;
    }

    /**
     * Flattens the linked test run status to its name. A step status whose getTestRunStatus()
     * returns null throws NullPointerException here.
     */
    public TestStepStatusCMJBean(final TestStepStatus status) {
        this(status.getId(), status.getName(), status.getDescription(), status.getColor(), status.getTestRunStatus().getName());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public String getTestRunStatus() {
        return testRunStatus;
    }
}
