package com.soldara.raven.zephyrimport.converter;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.bean.ImportStatistics;
import com.soldara.raven.zephyrimport.service.impl.ExecutionUtils;

import java.util.Map;

/**
 * Converts the executions of a Zephyr project (by version, cycle and folder) into Test
 * Executions.
 */
@RavenComponent
public interface ZephyrFolderConverter {

    /**
     * The number of progress tasks the conversion takes.
     */
    long countTasks(ImportContext importContext);

    /**
     * Converts the executions, linking them to the Test Plans made from their cycles and versions.
     *
     * @return each execution key mapped to the issue id of its Test Execution
     */
    Map<ExecutionMappingKey, Long> convert(ApplicationUser user, ImportContext importContext, Map<ExecutionUtils, Long> testPlans,
                                           ProgressState state, ImportStatistics statistics);
}
