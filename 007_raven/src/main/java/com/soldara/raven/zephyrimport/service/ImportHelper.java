package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Issue creation shared by the steps of the Zephyr import: the project's default priority, the
 * creation itself and the label that marks every issue of one import run.
 */
@RavenComponent
public interface ImportHelper {
    /**
     * These methods log through the logger the caller passes, so messages appear under the calling
     * class.
     */
    Optional<String> findPriorityId(String projectKey, Logger logger);

    Optional<String> findPrefix(String projectKey, Logger logger);

    Optional<IssueService.IssueResult> createIssue(ApplicationUser user, IssueService.CreateValidationResult validationResult,
                                                   IssueService issueService, Logger logger);

    /**
     * Takes only the progress state, so every issue of one run gets the same label.
     */
    String getImportLabel(ProgressState progressState);

    void applyLabels(ApplicationUser user, Long issueId, ProgressState progressState, LabelService labelService, Logger logger);

    void addLabel(ApplicationUser user, Long issueId, ProgressState progressState, LabelService labelService, Logger logger);

    void updateLabels(ApplicationUser user, Long issueId, ProgressState progressState, LabelService labelService, Logger logger);
}
