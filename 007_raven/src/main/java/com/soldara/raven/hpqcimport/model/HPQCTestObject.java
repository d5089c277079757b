/*
 * Holds one test record with its name, description, type, attachments, design steps and a nullable
 * parent id. It also holds counts and flags that canBeImported combines into a single yes/no
 * decision. Both collections are copied from the constructor arguments into new lists. Equality
 * depends on identity and text fields plus the steps, not on the counts or flags.
 */
package com.soldara.raven.hpqcimport.model;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Represents an HP Quality Center test object.
 */
public class HPQCTestObject {

    private final int id;
    private final String name;
    private final String description;
    private final String type;
    private final Collection<HPQCAttachment> attachments;
    private final Collection<HPQCDesignStep> steps;
    private final int numberOfParameters;
    private final int numberOfTestConfigurations;
    private final boolean isTemplate;
    private final boolean callsOtherTests;
    /**
     * The only boxed field, so it may be null, unlike every other numeric field here.
     */
    private final Long parentId;

    public HPQCTestObject(int id, String name, String description, String type, Collection<HPQCAttachment> attachments, Collection<HPQCDesignStep> steps, int numberOfParameters, int numberOfTestConfigurations, boolean isTemplate, boolean callsOtherTests, Long parentId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.attachments = Lists.newArrayList(attachments);
        // Both the attachment and step collections are copied, so the caller's collections can
        // change afterwards without affecting this object. A null for either throws
        // NullPointerException from Guava.
        this.steps = Lists.newArrayList(steps);
        this.numberOfParameters = numberOfParameters;
        this.numberOfTestConfigurations = numberOfTestConfigurations;
        this.isTemplate = isTemplate;
        this.callsOtherTests = callsOtherTests;
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public Collection<HPQCAttachment> getAttachments() {
        return attachments;
    }

    public Collection<HPQCDesignStep> getSteps() {
        return steps;
    }

    public int getNumberOfParameters() {
        return numberOfParameters;
    }

    public int getNumberOfTestConfigurations() {
        return numberOfTestConfigurations;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    public boolean hasCallsToOtherTests() {
        return callsOtherTests;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final HPQCTestObject that = (HPQCTestObject) o;

        // Attachments, parameter and configuration counts, the two flags and parentId are left
        // out. Two objects that differ only in those compare equal and hash the same.
        return id == that.id &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(type, that.type) &&
                Objects.equals(steps, that.steps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, type, steps);
    }

    /**
     * All three conditions must hold. For example, zero parameters, not a template and no calls
     * gives true, while two parameters, or any template, gives false. numberOfTestConfigurations
     * plays no part in the decision.
     */
    public boolean canBeImported() { return numberOfParameters == 0 && !isTemplate && !callsOtherTests; }

    public Long getParentId() {
        return parentId;
    }
}
