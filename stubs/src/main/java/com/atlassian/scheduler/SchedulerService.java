// Stand-in for the Atlassian scheduler API (com.atlassian.scheduler).
package com.atlassian.scheduler;

/**
 * Schedules jobs and registers their runners.
 */
public interface SchedulerService {
}
