package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.model.ZephyrCycle;
import com.soldara.raven.zephyrimport.service.impl.ExecutionUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * The cycles and versions of a Zephyr project, and their import as Test Plans.
 */
public interface CycleProvider {
    long countCycles(Long projectId);

    long countVersionPlans(Long projectId);

    /**
     * The cycle converter passes its Test Plan and ad hoc cycle options as migrateCycles and
     * migrateVersions. It logs progress as the count of plans not created.
     */
    Map<ExecutionUtils, Long> migrateTestPlans(ApplicationUser admin, Project project, boolean migrateCycles, boolean migrateVersions,
                                               ProgressState state, AtomicInteger progress);

    Stream<Version> versionStream(Long projectId);

    Stream<ZephyrCycle> cycleStream(Long project);
}
