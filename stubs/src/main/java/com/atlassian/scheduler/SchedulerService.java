// Stand-in for the Atlassian scheduler API (com.atlassian.scheduler).
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

/**
 * Schedules jobs and registers their runners.
 */
public interface SchedulerService {

    void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);

    void unregisterJobRunner(JobRunnerKey jobRunnerKey);

    /**
     * Schedules the job, replacing a job of the same id.
     */
    void scheduleJob(JobId jobId, JobConfig jobConfig);

    void unscheduleJob(JobId jobId);
}
