/*
 * Holds one step of a test: its id, the owning test's id, and its position within that test. It
 * also holds text for the action and the expected result, its attachments, and a called-test id.
 * Text getters never return null. The attachment list is copied on construction.
 */
package com.soldara.raven.hpqcimport.model;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Represents an HP Quality Center design step (test object's step).
 */
public class HPQCDesignStep {

    private final int id;
    private final int testId;
    private final int stepOrderNumber;
    private final String name;
    private final String description;
    private final String expectedResult;
    private final Collection<HPQCAttachment> attachments;
    private final int calledTestId;

    public HPQCDesignStep(int id, int testId, int stepOrderNumber, String name, String description, String expectedResult, Collection<HPQCAttachment> attachments, int calledTestId) {
        this.id = id;
        this.testId = testId;
        this.stepOrderNumber = stepOrderNumber;
        this.name = name;
        this.description = description;
        this.expectedResult = expectedResult;
        // Copies the incoming collection into a new ArrayList, so later changes to the caller's
        // collection do not reach this step. Guava rejects a null argument with a
        // NullPointerException.
        this.attachments = Lists.newArrayList(attachments);
        this.calledTestId = calledTestId;
    }

    public int getId() {
        return id;
    }

    public int getTestId() { return testId; }

    public int getStepOrderNumber() { return stepOrderNumber; }

    /**
     * A null, empty or whitespace-only name comes back as "", so callers never see null. The raw
     * field is what equals compares, though. A step stored with a null name and one stored with ""
     * both return "" here but are not equal.
     */
    public String getName() {
        return StringUtils.defaultIfBlank(name, "");
    }

    public String getDescription() {
        return StringUtils.defaultIfBlank(description, "");
    }

    public String getExpectedResult() {
        return StringUtils.defaultIfBlank(expectedResult, "");
    }

    /**
     * Returns the internal list created in the constructor, not a copy. Changes made through it
     * alter this step and its equality.
     */
    public Collection<HPQCAttachment> getAttachments() {
        return attachments;
    }

    public int getCalledTestId() {
        return calledTestId;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final HPQCDesignStep that = (HPQCDesignStep) o;

        // Compares every field, including the attachment lists. Those are ArrayLists, so order
        // matters: the same two attachments in swapped order make the steps unequal. Each
        // attachment is in turn compared only by id, parentId and parentType.
        return id == that.id &&
                testId == that.testId &&
                stepOrderNumber == that.stepOrderNumber &&
                calledTestId == that.calledTestId &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(expectedResult, that.expectedResult) &&
                Objects.equals(attachments, that.attachments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, testId, stepOrderNumber, name, description, expectedResult, attachments, calledTestId);
    }
}
