// Stand-in for the Jira host: in-memory scheduler.
package com.atlassian.jira.startup;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler of a single node: runs each scheduled job on a daemon thread with its runner's current
 * registration; a job whose runner is not registered at run time is skipped.
 */
public class InMemorySchedulerService implements SchedulerService {

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        unscheduleJob(jobId);
        long delay = Math.max(0, jobConfig.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis());
        // Every run of the job gets this one request, which carries nothing, unlike the Atlassian
        // scheduler, whose request gives the runner the job's id, its config and the run's start
        // time.
        JobRunnerRequest request = new JobRunnerRequest() { };
        jobs.put(jobId, executor.scheduleAtFixedRate(() -> {
            JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
            if (runner != null) {
                runner.runJob(request);
            }
        }, delay, jobConfig.getSchedule().getIntervalInMillis(), TimeUnit.MILLISECONDS));
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        ScheduledFuture<?> job = jobs.remove(jobId);
        if (job != null) {
            job.cancel(false);
        }
    }
}
