package com.soldara.raven.configuration.activecontextware.settings;

import com.atlassian.jira.issue.status.Status;
import com.soldara.raven.activity.ComponentSource;
import com.soldara.raven.activity.DefectEnvironmentStrategy;
import com.soldara.raven.activity.DefectLabelStrategy;
import com.soldara.raven.configuration.activecontextware.config.ConfigStringValue;

import java.util.List;

/**
 * The settings in force in one context (global or a project), as the configuration pages show them.
 */
public interface ContextAwareSettings
{
    /**
     * Whether the context's own values apply. RavenConfigurationImpl always answers true for the
     * global context; for a project it reads that project's settings flag.
     */
    boolean isEnabled();

    /**
     * RavenConfigurationImpl reads this from the context's own key only, with no fallback to the
     * global value.
     */
    boolean isBypassEnabled();

    boolean isDisplayPreConditionBeforeTestDetails();

    boolean isDisplayManualTestStepsTableLimitHeight();

    boolean canSetFinalTestRunStatus();

    boolean canExecuteTestRunInline();

    boolean canEditTestRunDates();

    boolean canSetTimeTrackingValue();

    boolean isTimeTrackingEnabled();

    boolean isRestrictTestExecutionToAssignee();

    boolean isRestrictAutomatedTestRunStatus();

    boolean shouldFailAllSteps();

    boolean shouldLogTestExecutionStatusActivity();

    boolean isLinkDefectsWithTestExecution();

    boolean isLinkDefectsWithTest();

    boolean isLinkDefectsWithRequirement();

    boolean isLinkClonedTestToTestSetDefault();

    boolean isLinkClonedTestToTestPlanDefault();

    boolean isDefectDescriptionDefault();

    boolean isDefectAffectedVersionStrategy();

    /**
     * Ids that Jira no longer knows are left out of the returned lists.
     */
    List<Status> getDisallowedExecutionTestStatuses();

    List<Status> getDisallowedExecutionStatuses();

    ConfigStringValue getWorkflowInProgressStatus();

    ConfigStringValue getWorkflowResolvedStatus();

    ConfigStringValue getResolution();

    /**
     * The strategies are stored as enum names and read back ignoring case.
     */
    DefectEnvironmentStrategy getDefectEnvironmentStrategy();

    DefectLabelStrategy getDefectLabelStrategy();

    ComponentSource getDefectComponentStrategy();
}
