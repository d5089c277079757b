/*
 * Scheduler job that rebuilds stored requirement statuses. It clears the coverage cache and the
 * status storage, gathers the issue ids of every project mapped as a requirement project, and
 * passes them with the shared job status to the status update service. runJob wraps the work so
 * that any exception finishes the job status and reports failure. Only a run that is not aborted
 * marks the job completed and pushes a reindex message.
 */
package com.soldara.raven.upgrade;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.JiraIssueDAO;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.storage.ReqStatusJobStatus;
import com.soldara.raven.requirement.storage.ReqStatusStorage;
import com.soldara.raven.service.RequirementProjectMappingManager;
import com.soldara.raven.service.RequirementStatusUpdateService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.XrayLogger;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@RavenComponent
public class StatusStorageUpgradeJobRunner implements JobRunner {

    private static final String loggerName = "xray-pre-calculation";
    /**
     * Public and passed to updateStatuses, so the update service logs under the same
     * pre-calculation logger name.
     */
    public static final XrayLogger logger = XrayLogger.getLogger(loggerName);

    private final ReqStatusStorage reqStatusStorage;
    private final RequirementProjectMappingManager requirementProjectMappingManager;
    private final JiraIssueDAO jiraIssueDao;
    private final ReqStatusJobStatus jobStatus;
    private final ReindexMessageManager reindexMessageManager;
    private final RequirementStatusUpdateService requirementStatusUpdateService;
    private final CachedRequirementCoverageService cachedRequirementCoverageService;

    public StatusStorageUpgradeJobRunner(ReqStatusStorage reqStatusStorage,
                                         RequirementProjectMappingManager requirementProjectMappingManager,
            JiraIssueDAO jiraIssueDao, ReqStatusJobStatus jobStatus, ReindexMessageManager reindexMessageManager,
            RequirementStatusUpdateService requirementStatusUpdateService,
            CachedRequirementCoverageService cachedRequirementCoverageService) {
        this.requirementProjectMappingManager = requirementProjectMappingManager;
        this.reqStatusStorage = reqStatusStorage;
        this.jiraIssueDao = jiraIssueDao;
        this.jobStatus = jobStatus;
        this.reindexMessageManager = reindexMessageManager;
        this.requirementStatusUpdateService = requirementStatusUpdateService;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
    }

    private JobRunnerResponse runStorageUpgrade() {
        long startTime = System.currentTimeMillis();
        logger.debug("Requirement Storage Upgrade Job STARTED at: "+ startTime);

        // The coverage cache is cleared before the field check, so even a run that fails on that
        // check leaves it empty.
        cachedRequirementCoverageService.clear();

        // A missing test environments field fails the run before the storage is cleared and
        // without finishing the job status.
        if(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS)==null){
            return JobRunnerResponse.failed("Could not get test environments custom field");
        }

        reqStatusStorage.clear();
        // The set collapses duplicate ids when projects return overlapping issues; an empty
        // mapping gives an empty set, which is still passed on.
        Set<Long> requirementsIds = requirementProjectMappingManager.getMappedProjects()
                .stream()
                .map(jiraIssueDao::findAllIssueIds)
                .flatMap(Collection::stream).collect(Collectors.toSet());

        requirementStatusUpdateService.updateStatuses(requirementsIds, jobStatus, logger);

        long endTime = System.currentTimeMillis();
        // Whole seconds by integer division, so 2500 ms becomes 2.
        long duration = (endTime - startTime)/1000;
        // An aborted run finishes the job status but is not marked completed and pushes no reindex
        // message.
        if (jobStatus.isAborted()) {
            logger.debug("Requirement Storage Upgrade Job ABORTED at: " + endTime);
            jobStatus.finish();
            return JobRunnerResponse.aborted("Job was aborted.");
        } else {
            logger.debug("Requirement Storage Upgrade Job FINISHED at: " + endTime);
            logger.debug("Requirement Storage Upgrade Job duration " + duration + " seconds");
        }
        // Finish comes before markCompleted, and the reindex message is addressed to whichever
        // user is logged in when the job runs.
        jobStatus.finish();
        jobStatus.markCompleted();
        reindexMessageManager.pushMessage(UserUtil.getLoggedInUser(), "Xray");
        return JobRunnerResponse.success();
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            return runStorageUpgrade();
        } catch (Exception e) {
            logger.error("An unexpected error occurred: ", e);
            // Exceptions are logged, the job status is finished and the run is reported as failed to the scheduler.
            jobStatus.finish();
            return JobRunnerResponse.failed("An unexpected error occurred: " + e.getMessage());
        }
    }
}
