package com.soldara.raven.document.generator.scheduler;

import com.soldara.raven.RavenComponent;

/**
 * Registers the periodic jobs of the document generator with the host's scheduler.
 */
@RavenComponent
public interface ScheduleManager {

    /**
     * Schedules the jobs; jobs already scheduled are replaced.
     */
    void scheduleJobs();

    /**
     * Removes the jobs from the scheduler.
     */
    void unscheduleJobs();
}
