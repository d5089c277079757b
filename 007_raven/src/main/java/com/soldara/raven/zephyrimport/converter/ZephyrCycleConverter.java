package com.soldara.raven.zephyrimport.converter;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.bean.ImportStatistics;
import com.soldara.raven.zephyrimport.service.impl.ExecutionUtils;

import java.util.Map;

/**
 * Converts the Zephyr cycles and versions of a project into Test Plans.
 */
@RavenComponent
public interface ZephyrCycleConverter {

    /**
     * The number of progress tasks the conversion takes.
     */
    long countTasks(ImportContext importContext);

    /**
     * Converts the cycles and versions.
     *
     * @return each cycle or version mapped to the issue id of its Test Plan
     */
    Map<ExecutionUtils, Long> convert(ApplicationUser user, ImportContext importContext, ProgressState state, ImportStatistics statistics);
}
