package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.StepStatus;

import java.util.List;

/**
 * The statuses a test step result can take.
 */
@RavenComponent
public interface TestStepStatusRepository {

    /**
     * The step statuses available in the project, by id.
     */
    List<StepStatus> findStatuses(int projectId);
}
