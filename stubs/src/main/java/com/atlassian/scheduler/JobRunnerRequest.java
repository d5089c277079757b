// Stand-in for the Atlassian scheduler API (com.atlassian.scheduler).
package com.atlassian.scheduler;

/**
 * The details of one run of a scheduled job.
 */
public interface JobRunnerRequest {
}
