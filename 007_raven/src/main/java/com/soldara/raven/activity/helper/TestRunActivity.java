package com.soldara.raven.activity.helper;

import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.model.TestRun;

/**
 * An activity to record on a test run: its type and, where it applies, its sub element.
 */
public class TestRunActivity
{
    private final TestRun testRun;

    private final TestRunActivityType type;

    /**
     * Null for activities on the whole run, as the two-argument constructor sets it.
     */
    private final String subElement;

    public TestRunActivity(TestRun testRun, TestRunActivityType type)
    {
        this(testRun, type, null);
    }

    public TestRunActivity(TestRun testRun, TestRunActivityType type, String subElement)
    {
        this.testRun = testRun;
        this.type = type;
        this.subElement = subElement;
    }

    public TestRun getTestRun()
    {
        return testRun;
    }

    public TestRunActivityType getType()
    {
        return type;
    }

    public String getSubElement()
    {
        return subElement;
    }
}
