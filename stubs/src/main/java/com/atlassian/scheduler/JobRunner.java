// Stand-in for the Atlassian scheduler API (com.atlassian.scheduler).
package com.atlassian.scheduler;

/**
 * The work of a scheduled job.
 */
public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
