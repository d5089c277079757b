package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.service.project.PriorityService;
import com.soldara.raven.util.Version;
import com.soldara.raven.zephyrimport.service.ImportHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import org.slf4j.Logger;

public class ZephyrIssueCreationServiceImpl implements ImportHelper {

    /**
     * The range of versions of the Zephyr plug-in whose data the import reads (its folder and
     * custom field tables): from the minimum, included, to the maximum, excluded.
     */
    public static final Version MIN_SUPPORTED_VERSION = new Version(6, 0, 0);
    public static final Version MAX_SUPPORTED_VERSION = new Version(10, 0, 0);

    private static final String IMPORT_LABEL_PREFIX = "zephyr-import-";
    private static final DateTimeFormatter LABEL_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final PriorityService priorityService;
    /**
     * Weak keys drop a run's label once its ProgressState is no longer reachable elsewhere, so
     * finished runs do not stay in the map. The synchronized wrapper lets import threads share it.
     */
    private final Map<ProgressState, String> importLabels = Collections.synchronizedMap(new WeakHashMap<>());

    public ZephyrIssueCreationServiceImpl(PriorityService priorityService) {
        this.priorityService = priorityService;
    }

    @Override
    public Optional<String> findPriorityId(String projectKey, Logger logger) {
        Optional<String> priorityId = priorityService.getDefaultPriority(projectKey);
        if (!priorityId.isPresent()) {
            logger.debug("No default priority found for project {}", projectKey);
        }
        return priorityId;
    }

    @Override
    public Optional<String> findPrefix(String projectKey, Logger logger) {
        return findPriorityId(projectKey, logger);
    }

    @Override
    public Optional<IssueService.IssueResult> createIssue(ApplicationUser user, IssueService.CreateValidationResult validationResult,
                                                          IssueService issueService, Logger logger) {
        // An invalid validation result never reaches create. Both failures are logged with their
        // error collections and give an empty result instead of throwing.
        if (!validationResult.isValid()) {
            logger.error("Issue not valid for creation: {}", validationResult.getErrorCollection());
            return Optional.empty();
        }
        IssueService.IssueResult result = issueService.create(user, validationResult);
        if (!result.isValid()) {
            logger.error("Issue could not be created: {}", result.getErrorCollection());
            return Optional.empty();
        }
        return Optional.of(result);
    }

    /**
     * One label per import run, made when first asked for.
     */
    @Override
    public String getImportLabel(ProgressState progressState) {
        // The label is fixed at the first call for a run, so every issue of that run gets the same
        // one. The label is the prefix plus 14 local-time digits, year down to second. Two runs
        // that start in the same second get the same label.
        return importLabels.computeIfAbsent(progressState, state -> IMPORT_LABEL_PREFIX + LocalDateTime.now().format(LABEL_TIME));
    }

    @Override
    public void applyLabels(ApplicationUser user, Long issueId, ProgressState progressState, LabelService labelService, Logger logger) {
        LabelService.AddLabelValidationResult validation = labelService.validateAddLabel(user, issueId, getImportLabel(progressState));
        if (!validation.isValid()) {
            logger.error("Import label not valid for issue {}: {}", issueId, validation.getErrorCollection());
            return;
        }
        // The false flag sends no notification for the added label.
        LabelService.LabelsResult result = labelService.addLabel(user, validation, false);
        if (!result.isValid()) {
            logger.error("Import label could not be added to issue {}: {}", issueId, result.getErrorCollection());
        }
    }

    @Override
    public void addLabel(ApplicationUser user, Long issueId, ProgressState progressState, LabelService labelService, Logger logger) {
        // Adding and updating do the same thing: they put the run's one import label on the issue.
        applyLabels(user, issueId, progressState, labelService, logger);
    }

    @Override
    public void updateLabels(ApplicationUser user, Long issueId, ProgressState progressState, LabelService labelService, Logger logger) {
        applyLabels(user, issueId, progressState, labelService, logger);
    }
}
