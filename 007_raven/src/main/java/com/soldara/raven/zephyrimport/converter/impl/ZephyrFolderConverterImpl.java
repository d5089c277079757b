package com.soldara.raven.zephyrimport.converter.impl;

import com.atlassian.jira.plugins.importer.external.ExternalProjectUtils;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.bean.ImportStatistics;
import com.soldara.raven.zephyrimport.converter.ZephyrFolderConverter;
import com.soldara.raven.zephyrimport.exception.ZephyrImportException;
import com.soldara.raven.zephyrimport.service.CycleProvider;
import com.soldara.raven.zephyrimport.service.ExecutionImporterService;
import com.soldara.raven.zephyrimport.service.impl.ExecutionUtils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the executions of a Zephyr project, by version, cycle and folder, into Test
 * Executions through the {@link ExecutionImporterService}.
 */
public class ZephyrFolderConverterImpl implements ZephyrFolderConverter
{
    private static final Logger logger = LoggerFactory.getLogger(ZephyrFolderConverterImpl.class);

    private final ProjectManager projectManager;
    private final ExecutionImporterService executionImporterService;
    private final CycleProvider cycleProvider;

    public ZephyrFolderConverterImpl(final ProjectManager projectManager,
                                     final ExecutionImporterService executionImporterService,
                                     final CycleProvider cycleProvider)
    {
        this.projectManager = projectManager;
        this.executionImporterService = executionImporterService;
        this.cycleProvider = cycleProvider;
    }

    /**
     * One task per Test Execution to create: one per version, one per cycle and one per folder of
     * a cycle.
     */
    @Override
    public long countTasks(@Nonnull final ImportContext importContext)
    {
        // Counted even when Test Plans are not imported, unlike the cycle converter's count.
        final Project project = findProject(importContext);
        // For example 2 versions, 3 cycles and 5 folder mappings give 10 tasks.
        return cycleProvider.countVersionPlans(project.getId())
                + cycleProvider.countCycles(project.getId())
                + executionImporterService.countFolderCycleMappings(project.getId());
    }

    @Override
    @Nonnull
    public Map<ExecutionMappingKey, Long> convert(@Nonnull final ApplicationUser user,
                                                  @Nonnull final ImportContext importContext,
                                                  @Nonnull final Map<ExecutionUtils, Long> testPlans,
                                                  @Nonnull final ProgressState state,
                                                  @Nonnull final ImportStatistics statistics)
    {
        final Project project = findProject(importContext);
        // Passed to the service as previousCount and read back as the number of Test Executions
        // not created. A nonzero value is only logged.
        final AtomicInteger notCreated = new AtomicInteger();

        // testPlans is the result of ZephyrCycleConverter.convert, so the cycle conversion has to
        // run before this one.
        final Map<ExecutionMappingKey, Long> executions =
                executionImporterService.importTestExecutions(user, project, testPlans, state, notCreated);

        if (notCreated.get() > 0) {
            logger.warn("{} Test Executions of project {} could not be created", notCreated.get(), project.getKey());
        }
        logger.debug("Converted {} Zephyr executions of project {}", executions.size(), project.getKey());
        return executions;
    }

    @Nonnull
    private Project findProject(@Nonnull final ImportContext importContext)
    {
        // Same lookup as in the cycle converter: no project in the context, or none found by
        // ExternalProjectUtils, throws ZephyrImportException.
        return Optional.ofNullable(importContext.getProject())
                .map(externalProject -> ExternalProjectUtils.getProject(projectManager, externalProject))
                .orElseThrow(() -> new ZephyrImportException("Project not found"));
    }
}
