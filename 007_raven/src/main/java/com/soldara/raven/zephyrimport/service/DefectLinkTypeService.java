package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;

import java.util.Map;
import java.util.Optional;

/**
 * The issue link type that Zephyr uses to link its tests and executions to defects, and the
 * linking of those defects to the imported tests.
 */
@RavenComponent
public interface DefectLinkTypeService {

    /**
     * The id of the issue link type configured in Zephyr for linking tests to issues.
     */
    Optional<Long> getLinkTypeId();

    /**
     * The name of the issue link type configured in Zephyr for linking tests to issues.
     */
    Optional<String> getLinkTypeName();

    /**
     * The id of the issue link type by which Zephyr links its tests to their defects.
     */
    Optional<Long> getDefectLinkTypeId();

    /**
     * Links the defects of the given Zephyr tests (issue id to issue key) to those tests, as part
     * of the given batch of the import.
     */
    void linkDefects(ApplicationUser user, Map<Long, String> issueIdToKeyMap, String currentBatch, ProgressState progressState);
}
