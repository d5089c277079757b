package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.service.impl.ConversionStatus;

import java.util.Map;
import java.util.Set;

/**
 * Creates Raven test runs from the Zephyr schedules held in the staging area.
 */
@RavenComponent
public interface ZephyrTestRunImporterService {

    /**
     * Creates the test runs of the staged schedules of the given (converted) test issues in their
     * Test Executions.
     *
     * @return the number of schedules per outcome
     */
    Map<ConversionStatus, Long> importTestRuns(ApplicationUser user, Map<ExecutionMappingKey, Long> executions, Set<Long> testIssueIds,
                                               ProgressState progressState);

    /**
     * Tidies the Test Execution with the given issue id once all its schedules were imported.
     */
    void cleanUpSchedule(Long executionIssueId);
}
