package com.soldara.raven.statuses;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.requirement.RequirementStatus;

/**
 * Changes to the custom test run statuses.
 */
@RavenComponent
public interface TestStatusService
{
    /**
     * In DefaultTestStatusManager a null, native or unknown id throws IllegalArgumentException, so
     * native statuses cannot be edited.
     */
    void updateStatus(Integer id, String name, String description, boolean isFinal, String color, RequirementStatus requirementStatus);

    /**
     * Deletes the custom status, moving every run, iteration, example and step status that uses it to the new one.
     */
    void deleteStatus(CustomTestRunStatus status, TestRunStatus newStatus);
}
