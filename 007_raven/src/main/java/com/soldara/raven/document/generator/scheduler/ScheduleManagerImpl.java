package com.soldara.raven.document.generator.scheduler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.raven.model.document.generator.Process;
import com.soldara.raven.service.document.generator.DocumentStorageService;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.java.ao.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The document generator's periodic job: once a day, the export processes that are no longer running and
 * were last updated more than a day ago are removed with their generated documents.
 */
public class ScheduleManagerImpl implements ScheduleManager {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleManagerImpl.class);
    /**
     * Runner key and job id share one name built from the class, so scheduling again finds and
     * replaces the same job.
     */
    private static final JobRunnerKey CLEANUP_RUNNER = JobRunnerKey.of(ScheduleManagerImpl.class.getName() + ".cleanup");
    private static final JobId CLEANUP_JOB = JobId.of(ScheduleManagerImpl.class.getName() + ".cleanup");
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final SchedulerService schedulerService;
    private final ActiveObjects activeObjects;
    private final DocumentStorageService documentStorage;

    public ScheduleManagerImpl(final SchedulerService schedulerService, final ActiveObjects activeObjects,
            final DocumentStorageService documentStorage) {
        this.schedulerService = schedulerService;
        this.activeObjects = activeObjects;
        this.documentStorage = documentStorage;
    }

    @Override
    public void scheduleJobs() {
        // The runner is registered before the job, so it exists when the job first fires.
        schedulerService.registerJobRunner(CLEANUP_RUNNER, request -> removeExpiredProcesses());
        // First run one day after scheduling, then every day.
        schedulerService.scheduleJob(CLEANUP_JOB, JobConfig.forJobRunnerKey(CLEANUP_RUNNER)
                .withSchedule(Schedule.forInterval(DAY, new Date(System.currentTimeMillis() + DAY))));
    }

    @Override
    public void unscheduleJobs() {
        // The job is removed before its runner, so it cannot fire without one.
        schedulerService.unscheduleJob(CLEANUP_JOB);
        schedulerService.unregisterJobRunner(CLEANUP_RUNNER);
    }

    JobRunnerResponse removeExpiredProcesses() {
        // Rows last updated more than a day ago. The running check below keeps exports that are
        // still in progress.
        final Process[] expired = activeObjects.find(Process.class,
                Query.select().where(Process.LAST_UPDATE_DATE + " < ?", new Date(System.currentTimeMillis() - DAY)));
        for (Process process : expired) {
            // The stored status text is compared with the names of the running statuses.
            if (ExportProgressStatus.running().stream().anyMatch(s -> s.name().equals(process.getStatus()))) {
                continue;
            }
            try {
                documentStorage.deleteDocument(process.getProcessID(), process.getOutputFormat());
            } catch (IOException e) {
                LOG.warn("Could not delete the document of export process {}", process.getProcessID(), e);
            }
            // The row is deleted even when its document could not be, and that failure is only
            // logged.
            activeObjects.delete(process);
        }
        // Always reports success.
        return JobRunnerResponse.success();
    }
}
