package com.soldara.raven.statuses.steps;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;

/**
 * Built-in step statuses. The id is the ordinal.
 */
public enum NativeTestStepStatus implements TestStepStatus
{
    PASS("test-step-status.pass.description", "#95C160", NativeTestRunStatus.PASS),
    TODO("test-step-status.todo.description", "#A2A6AE", NativeTestRunStatus.TODO),
    EXECUTING("test-step-status.executing.description", "#F1E069", NativeTestRunStatus.EXECUTING),
    FAIL("test-step-status.fail.description", "#D45D52", NativeTestRunStatus.FAIL);

    /**
     * An i18n key, not the text.
     */
    private final String description;

    private final String color;

    private final TestRunStatus testRunStatus;

    NativeTestStepStatus(final String description, final String color, final TestRunStatus testRunStatus)
    {
        this.description = description;
        this.color = color;
        this.testRunStatus = testRunStatus;
    }

    @Override
    public int getId()
    {
        return ordinal();
    }

    @Override
    public String getName()
    {
        return name();
    }

    @Override
    public String getDescription()
    {
        // Resolved on every call in the current user's language.
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(description);
    }

    @Override
    public String getColor()
    {
        return color;
    }

    @Override
    public boolean isNative()
    {
        return true;
    }

    @Override
    public TestRunStatus getTestRunStatus()
    {
        return testRunStatus;
    }
}
