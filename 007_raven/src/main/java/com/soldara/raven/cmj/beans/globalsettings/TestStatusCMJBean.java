/*
 * Represents one test run status for JSON: id, name, description, color, a final flag and a
 * requirement status held as an int. It is built either from field values or by copying a
 * TestRunStatus. Only the name can be changed afterwards.
 */
package com.soldara.raven.cmj.beans.globalsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.statuses.TestRunStatus;

/**
 * A test status bean.
 */
@DoNotObfuscate
public class TestStatusCMJBean {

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

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private boolean finalStatus;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int requirementStatus;

    public TestStatusCMJBean() {
    }

    public TestStatusCMJBean(final int id, final String name, final String description, final String color, final boolean finalStatus, final int requirementStatus) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.color = color;
        this.finalStatus = finalStatus;
        this.requirementStatus = requirementStatus;
    }

    /**
     * Copies each value from the status and reduces the requirement status enum to its ordinal.
     * The stored number therefore depends on declaration order: the third constant becomes 2, and
     * reordering the enum changes every stored value. A null status or null requirement status
     * throws NullPointerException.
     */
    public TestStatusCMJBean(final TestRunStatus testRunStatus) {
        this(testRunStatus.getId(), testRunStatus.getName(), testRunStatus.getDescription(),
                testRunStatus.getColor(), testRunStatus.isFinal(), testRunStatus.getRequirementStatus().ordinal());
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

    /**
     * Named with a get prefix on a boolean; the JSON key still comes from the annotated field
     * finalStatus.
     */
    public boolean getFinalStatus() {
        return finalStatus;
    }

    public int getRequirementStatus() {
        return requirementStatus;
    }
}
