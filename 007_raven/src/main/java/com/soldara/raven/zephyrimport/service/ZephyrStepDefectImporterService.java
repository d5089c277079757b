package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.imports.external.project.ProgressState;

import java.util.Map;
import java.util.Set;

/**
 * Links the defects of staged Zephyr schedules and step results to the imported test runs.
 */
public interface ZephyrStepDefectImporterService {
    Map<Long, Boolean> importDefects(ApplicationUser user, Set<Long> stagingIssueIds, ProgressState progressState);
}
