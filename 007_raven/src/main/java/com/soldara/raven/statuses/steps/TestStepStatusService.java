package com.soldara.raven.statuses.steps;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.statuses.TestRunStatus;

/**
 * Changes to the custom test step statuses.
 */
@RavenComponent
public interface TestStepStatusService
{
    /**
     * Only custom statuses can be changed. A native or unknown id throws IllegalArgumentException.
     */
    void update(Integer id, String name, String description, String color, TestRunStatus testRunStatus);

    /**
     * Deletes the custom status, moving the step results that use it to the other one.
     */
    void deleteAndMigrate(AbstractTestStepStatus status, TestStepStatus migrateTo);

    /**
     * Reloads the statuses, after a test run status they map to has changed.
     */
    void refreshStatuses();
}
