package com.soldara.raven.zephyrimport.stagingarea;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.zephyrimport.UnarchivedLinks;

import java.util.Set;

/**
 * Copies the step results of Zephyr schedules into the staging area, with their statuses mapped
 * to Raven step statuses.
 */
@RavenComponent
public interface StepResultExtractor {

    /**
     * Stages the step results of the given schedules of a project for the given Test Execution.
     */
    void extractStepResults(UnarchivedLinks links, long projectId, long executionId, Set<Long> scheduleIds);
}
