package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.service.impl.ExecutionUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Imports the Zephyr executions of a project (by version, cycle and folder) as Test Executions.
 */
public interface ExecutionImporterService {
    long countFolderCycleMappings(Long projectId);

    /**
     * The folder converter passes the Test Plan map as executions. It logs previousCount
     * afterwards as the number of Test Executions not created.
     */
    Map<ExecutionMappingKey, Long> importTestExecutions(ApplicationUser reporter, Project project, Map<ExecutionUtils, Long> executions,
                                                        ProgressState progressState, AtomicInteger previousCount);
}
