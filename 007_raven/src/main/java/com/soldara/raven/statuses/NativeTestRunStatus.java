/*
 * Lists the five built-in test run statuses, each with a translation key, a final flag, a display
 * color and the requirement status it maps to. Ids are the constant positions, and descriptions
 * are translated when requested.
 */
package com.soldara.raven.statuses;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.requirement.RequirementStatus;

public enum NativeTestRunStatus implements TestRunStatus
{
    /**
     * PASS, FAIL and ABORTED are final; PASS maps to OK, FAIL to NOK, and the other three to
     * NOTRUN.
     */
    PASS("test-run-status.pass.description", true, "#95C160", RequirementStatus.OK),
    TODO("test-run-status.todo.description", false, "#A2A6AE", RequirementStatus.NOTRUN),
    EXECUTING("test-run-status.executing.description", false, "#F1E069", RequirementStatus.NOTRUN),
    FAIL("test-run-status.fail.description", true, "#D45D52", RequirementStatus.NOK),
    ABORTED("test-run-status.aborted.description", true, "#111111", RequirementStatus.NOTRUN);


    private final String description;

    private final boolean isFinal;

    private final String color;

    private final RequirementStatus requirementStatus;

    private NativeTestRunStatus(final String description, final boolean isFinal, final String color, RequirementStatus requirementStatus)
    {
        this.description = description;
        this.isFinal = isFinal;
        this.color = color;
        this.requirementStatus = requirementStatus;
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
        // The description field holds a translation key, looked up with the current user's I18n
        // helper on each call.
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(description);
    }

    @Override
    public boolean isFinal()
    {
        return isFinal;
    }

    @Override
    @SuppressWarnings("PMD.SingularField")
    public String getColor() { return color; }

    @Override
    public boolean isNative()
    {
        return true;
    }

    @Override
    public RequirementStatus getRequirementStatus() { return requirementStatus; }

    /**
     * When the comparator returns zero the receiver is kept, so a tie returns this.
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
