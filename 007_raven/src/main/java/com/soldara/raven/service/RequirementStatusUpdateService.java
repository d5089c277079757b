package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.requirement.storage.ReqStatusJobStatus;
import com.soldara.raven.util.XrayLogger;

import java.util.Collection;

/**
 * Recalculates the stored requirement statuses (and their custom field values) of requirements.
 */
@RavenComponent
public interface RequirementStatusUpdateService {
    /**
     * Recalculates the statuses of the requirements; the elements are requirement issues or issue ids.
     */
    void updateRequirementStatus(Collection<?> requirementsOrIds);

    /**
     * Same as {@link #updateRequirementStatus}, for requirement issue ids.
     */
    void updateRequirementStatuses(Collection<Long> requirementIds);

    /**
     * Same as {@link #updateRequirementStatus}, for requirement issue ids.
     */
    void updateStatuses(Collection<Long> requirementIds);

    /**
     * As {@link #updateStatuses(Collection)} in a job: stops when the job is aborted, reports to the job's log.
     */
    void updateStatuses(Collection<Long> requirementIds, ReqStatusJobStatus jobStatus, XrayLogger logger);

    /**
     * Clears the stored statuses of the requirements and calculates them again.
     */
    void resetStatuses(Collection<Long> requirementIds);

    /**
     * Copies the statuses the requirements have for the source test plan to the new test plan.
     */
    void migrateStatuses(Collection<Long> requirementIds, String sourceTestPlanKey, String newTestPlanKey);
}
