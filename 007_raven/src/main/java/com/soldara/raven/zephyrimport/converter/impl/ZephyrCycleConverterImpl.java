package com.soldara.raven.zephyrimport.converter.impl;

import com.atlassian.jira.plugins.importer.external.ExternalProjectUtils;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.bean.ImportStatistics;
import com.soldara.raven.zephyrimport.converter.ZephyrCycleConverter;
import com.soldara.raven.zephyrimport.exception.ZephyrImportException;
import com.soldara.raven.zephyrimport.service.CycleProvider;
import com.soldara.raven.zephyrimport.service.impl.ExecutionUtils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the Zephyr cycles of a project (and, with ad hoc cycles, its versions) into Test Plans
 * through the {@link CycleProvider}.
 */
public class ZephyrCycleConverterImpl implements ZephyrCycleConverter
{
    private static final Logger logger = LoggerFactory.getLogger(ZephyrCycleConverterImpl.class);

    private final ProjectManager projectManager;
    private final CycleProvider cycleProvider;

    public ZephyrCycleConverterImpl(final ProjectManager projectManager, final CycleProvider cycleProvider)
    {
        this.projectManager = projectManager;
        this.cycleProvider = cycleProvider;
    }

    /**
     * One task per cycle and per version plan, when Test Plans are imported; none otherwise.
     */
    @Override
    public long countTasks(@Nonnull final ImportContext importContext)
    {
        // Zero tasks here, while convert still calls the provider with false for migrateCycles.
        if (!importContext.isImportTestPlans()) {
            return 0L;
        }
        final Project project = findProject(importContext);
        // For example 4 cycles and 2 version plans give 6 tasks.
        return cycleProvider.countCycles(project.getId()) + cycleProvider.countVersionPlans(project.getId());
    }

    @Override
    @Nonnull
    public Map<ExecutionUtils, Long> convert(@Nonnull final ApplicationUser user,
                                             @Nonnull final ImportContext importContext,
                                             @Nonnull final ProgressState state,
                                             @Nonnull final ImportStatistics statistics)
    {
        final Project project = findProject(importContext);
        // The provider counts into this. A nonzero count is only logged below and does not end the
        // conversion.
        final AtomicInteger failed = new AtomicInteger();

        // The cycle provider records cycles and versions that are not imported with the FAILED
        // marker, so the folder conversion can still find them by key.
        final Map<ExecutionUtils, Long> testPlans = cycleProvider.migrateTestPlans(user, project,
                importContext.isImportTestPlans(), importContext.isImportAdHocCycles(), state, failed);

        if (failed.get() > 0) {
            logger.warn("{} Test Plans of project {} could not be created", failed.get(), project.getKey());
        }
        // The size includes the keys the provider recorded as FAILED.
        logger.debug("Converted {} Zephyr cycles and versions of project {}", testPlans.size(), project.getKey());
        return testPlans;
    }

    @Nonnull
    private Project findProject(@Nonnull final ImportContext importContext)
    {
        // Throws ZephyrImportException when the context holds no project or ExternalProjectUtils
        // finds none for it. A null from map leaves the Optional empty.
        return Optional.ofNullable(importContext.getProject())
                .map(externalProject -> ExternalProjectUtils.getProject(projectManager, externalProject))
                .orElseThrow(() -> new ZephyrImportException("Project not found"));
    }
}
