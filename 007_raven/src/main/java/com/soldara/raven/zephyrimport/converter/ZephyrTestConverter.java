package com.soldara.raven.zephyrimport.converter;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.bean.ImportStatistics;

import java.util.Map;

/**
 * Converts the Zephyr tests of a project into Raven tests, with their steps and schedules.
 */
@RavenComponent
public interface ZephyrTestConverter {

    /**
     * The number of progress tasks the conversion of the tests takes.
     */
    long countTasks(ApplicationUser user, ImportContext importContext);

    /**
     * Converts the tests; their schedules become test runs of the given Test Executions.
     */
    void convert(ApplicationUser user, ImportContext importContext, Map<ExecutionMappingKey, Long> executions, ProgressState state,
                 ImportStatistics statistics);
}
