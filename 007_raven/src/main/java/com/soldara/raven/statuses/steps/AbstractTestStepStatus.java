package com.soldara.raven.statuses.steps;

import com.soldara.raven.statuses.TestRunStatus;

/**
 * A custom step status, as stored.
 */
public abstract class AbstractTestStepStatus implements TestStepStatus
{
    private final int id;

    private final String name;

    private final String description;

    private final String color;

    private final TestRunStatus testRunStatus;

    protected AbstractTestStepStatus(int id, String name, String description, String color, TestRunStatus testRunStatus)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.color = color;
        this.testRunStatus = testRunStatus;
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
        return description;
    }

    @Override
    public String getColor()
    {
        return color;
    }

    @Override
    public boolean isNative()
    {
        // Every stored step status is custom.
        return false;
    }

    @Override
    public TestRunStatus getTestRunStatus()
    {
        return testRunStatus;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality is by id alone: two step statuses with the same id are equal whatever their
        // names or subclass.
        return o instanceof AbstractTestStepStatus && ((AbstractTestStepStatus) o).id == id;
    }

    @Override
    public int hashCode()
    {
        // Using the id as the hash keeps hashCode consistent with equals.
        return id;
    }
}
