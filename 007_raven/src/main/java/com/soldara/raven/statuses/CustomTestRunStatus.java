/*
 * Holds a test run status defined by stored data rather than built in, created either from
 * explicit values or from a TestStatus record. Identity is the numeric id alone, which equals and
 * hashCode both follow. The and method combines two statuses by keeping the one the comparator
 * ranks higher.
 */
package com.soldara.raven.statuses;

import com.soldara.raven.model.TestStatus;
import com.soldara.raven.requirement.RequirementStatus;

/**
 * Non-native test run statuses.
 */
public class CustomTestRunStatus implements TestRunStatus {

    private final int id;

    private final String name;

    private final String description;

    private final boolean isFinal;

    private final String color;

    private final RequirementStatus requirementStatus;

    public CustomTestRunStatus(final int id, final String name, final String description, final boolean isFinal, final String color, RequirementStatus requirementStatus)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isFinal = isFinal;
        this.color = color;
        this.requirementStatus = requirementStatus;
    }

    public CustomTestRunStatus(TestStatus status)
    {
        // Only a stored isFinal of 1 means true, and the stored requirement status is an ordinal
        // index, so it must lie within 0 to RequirementStatus.values().length - 1.
        this(status.getID(), status.getName(), status.getDescription(), status.getIsFinal() == 1, status.getColor(), RequirementStatus.values()[status.getRequirementStatus()]);
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        // returned as stored, without translation
        return description;
    }

    @Override
    public String getColor() { return color; }

    @Override
    public boolean isFinal()
    {
        return isFinal;
    }

    @Override
    public boolean isNative()
    {
        return false;
    }

    @Override
    public RequirementStatus getRequirementStatus() { return requirementStatus; }

    /**
     * Two custom statuses are equal when their ids match, even if name or color differ, and a
     * custom status is never equal to a native one.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof CustomTestRunStatus)) return false;

        CustomTestRunStatus that = (CustomTestRunStatus) o;

        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Returning the id keeps hashCode consistent with the id-only equals.
        return id;
    }

    /**
     * When the comparator returns zero the receiver is kept, so combining two equal-ranked
     * statuses returns this.
     */
    @Override
    public TestRunStatus and(TestRunStatus other)
    {
        // the status ranked higher by the comparator wins
        if ( new TestRunStatusComparator().compare(this, other) < 0) {
            return other;
        }
        else{
            return this;
        }
    }
}
