/*
 * Migrates defects held in the Zephyr import staging area onto Raven test runs and test step
 * results. importDefects first streams all staged test-run defect rows and then all staged
 * step-result defect rows. Each row carries the new test run ID and a JSON array of defect issue
 * IDs. For test runs, existing links of the defect link type are handed to IssueLinkCreator, new
 * links are created for each configured defect link type, and the defects are stored on the run
 * and announced. For step results, the IDs become issue keys that are passed to DefectManager, and
 * failed rows of either kind are marked in the staging area.
 */
package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.zephyrimport.service.DefectLinkTypeService;
import com.soldara.raven.zephyrimport.service.IssueLinkCreator;
import com.soldara.raven.zephyrimport.service.ZephyrStepDefectImporterService;
import com.soldara.raven.zephyrimport.stagingarea.ImportStagingArea;
import com.soldara.raven.zephyrimport.stagingarea.TRInfoMigration;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It's like a facade for users to migrate the test run / test step result defects.
 */
@RavenComponent
public class ZephyrStepDefectImporterServiceImpl implements ZephyrStepDefectImporterService {

    /**
     * Shared, stateless parser for the JSON arrays of defect issue IDs stored in each staging
     * row's value.
     */
    private static final Gson gson = new Gson();
    private static final Logger logger = LoggerFactory.getLogger(ZephyrStepDefectImporterServiceImpl.class);
    private final ActiveObjects activeObjects;
    private final IssueManager issueManager;
    private final TestRunRepository testRunRepository;
    private final TestRunManager testRunManager;
    private final EventPublisher eventPublisher;
    private final IssueLinkManager issueLinkManager;
    private final RavenConfiguration ravenConfiguration;
    private final RequirementService requirementService;
    private final IssueLinkCreator issueLinkCreator;
    private final ImportStagingArea migrationStagingArea;
    private final RavenConfigurationService ravenConfigurationService;
    private final DefectLinkTypeService defectLinkTypeService;
    private final DefectManager defectManager;

    public ZephyrStepDefectImporterServiceImpl(ActiveObjects activeObjects, IssueManager issueManager,
                                        TestRunRepository testRunRepository, TestRunManager testRunManager,
                                        EventPublisher eventPublisher, IssueLinkManager issueLinkManager, RavenConfiguration ravenConfiguration,
                                        RequirementService requirementService, IssueLinkCreator issueLinkCreator, ImportStagingArea migrationStagingArea,
                                        RavenConfigurationService ravenConfigurationService, DefectLinkTypeService defectLinkTypeService, DefectManager defectManager) {
        this.activeObjects = activeObjects;
        this.issueManager = issueManager;
        this.testRunRepository = testRunRepository;
        this.testRunManager = testRunManager;
        this.eventPublisher = eventPublisher;
        this.issueLinkManager = issueLinkManager;
        this.ravenConfiguration = ravenConfiguration;
        this.requirementService = requirementService;
        this.issueLinkCreator = issueLinkCreator;
        this.migrationStagingArea = migrationStagingArea;
        this.ravenConfigurationService = ravenConfigurationService;
        this.defectLinkTypeService = defectLinkTypeService;
        this.defectManager = defectManager;
    }

    /**
     * Test-run rows are processed before step-result rows, and both kinds write to the same map. A
     * false entry for a run stays false, because success uses putIfAbsent and failure uses put.
     * For example, if run 7's run defect succeeds (7→true) and then one of its step rows fails,
     * the entry becomes false, and a later successful step row for run 7 leaves it false. Runs
     * with no staged rows get no entry at all.
     */
    @Override
    public Map<Long, Boolean> importDefects(@Nonnull ApplicationUser user, final Set<Long> stagingIssueIds, ProgressState progressState) {
        final ConcurrentMap<Long, Boolean> result = new ConcurrentHashMap<>();
        // Each query selects a batch of staging entities, and activeObjects.stream calls
        // createTestRunDefect once for each matching row.
        migrationStagingArea
            .getTestRunDefectQueries(stagingIssueIds)
            .forEach(q -> activeObjects.stream(migrationStagingArea.getEntityType(), q, trInfo -> createTestRunDefect(user, trInfo, result, progressState)));
        createStepResultDefects(user, stagingIssueIds, result, progressState);
        return result;
    }

    private void createStepResultDefects(final ApplicationUser user, final Set<Long> stagingIssueIds, final ConcurrentMap<Long, Boolean> result, final ProgressState progressState) {
        migrationStagingArea
            .getTestStepResultDefectQueries(stagingIssueIds)
            .forEach(q -> activeObjects.stream(migrationStagingArea.getEntityType(), q, trInfo -> createStepResultDefect(user, trInfo, result, progressState)));
    }

    private void createStepResultDefect(@Nonnull final ApplicationUser user,
                                        final TRInfoMigration job,
                                        final ConcurrentMap<Long, Boolean> result,
                                        final ProgressState progressState) {

        final long testRunId = job.getNewTestRunId();
        final long testStepResultId = job.getNewTestStepResultId();
        // The staged value is a JSON array of defect issue IDs, e.g. [101, 102].
        final long[] issuesId = gson.fromJson(job.getValue(), long[].class);
        final List<String> issueKeys = getIssueKeys(issuesId);

        // The step result ID is narrowed to int for DefectManager. An empty Optional means the
        // edit was not applied, and it is logged as a missing step result.
        final boolean create = defectManager.editStepDefectsForUser(user, (int)testStepResultId, issueKeys).isPresent();

        if (!create) {
            logger.error("Error while creating Test Step Result Defects. Test Step Result does not exist - TestStepResultId: {}", testStepResultId);
            migrationStagingArea.markAsFailed(job, progressState);
            result.put(testRunId, false);
        } else {
            // putIfAbsent keeps an earlier failure recorded for the same test run.
            result.putIfAbsent(testRunId, true);
        }
    }

    private void createTestRunDefect(@Nonnull final ApplicationUser user,
                                     final TRInfoMigration job,
                                     final ConcurrentMap<Long, Boolean> result,
                                     final ProgressState progressState) {

        final long testRunId = job.getNewTestRunId();
        // The staged run ID is narrowed to int for the lookup. A missing run fails the row before
        // any link is touched.
        TestRun testRun = testRunManager.getTestRunById((int)testRunId);
        if (testRun == null) {
            logger.error("Error while creating Test Run Defect. Test Run does not exist - TestRunId:{}", testRunId);
            migrationStagingArea.markAsFailed(job, progressState);
            result.put(testRunId, false);
            return;
        }

        final Long testIssueId = testRun.getTestIssueId();
        // Without a test issue there is nothing to link against, so the row fails before any
        // defect is stored.
        if (testIssueId == null) {
            logger.error("Error while creating Test Run Defect. Test Run does not have reference to a test issue - TestRunId:{}", testRunId);
            migrationStagingArea.markAsFailed(job, progressState);
            result.put(testRunId, false);
            return;
        }

        final long[] issuesId = gson.fromJson(job.getValue(), long[].class);
        // Collecting into a set drops repeated IDs, so [101, 102, 101] yields two defects.
        final Set<Long> defectIds = Arrays.stream(issuesId).boxed().collect(Collectors.toSet());
        // Existing links between the test issue and these defects are handled before new links are
        // created and the defects are added to the run.
        linkDefectsToTestIssue(user, testIssueId, defectIds);

        // getTestRunDefect can return null when the repository adds nothing. Those results are
        // dropped, so only the issue IDs of stored defects are published.
        List<Long> defectIssueIds = defectIds.stream()
                .map(defectId -> getTestRunDefect(user, testRun, defectId))
                .filter(Objects::nonNull)
                .map(TestRunDefect::getDefectIssue)
                .peek(defectIssueId -> logger.debug("Defect Issue with ID {} linked to Test Run with ID {}", defectIssueId, testRun.getID()))
                .collect(Collectors.toList());

        // Published once per test run with the collected list, which may be empty.
        defectManager.publishDefectChanged(testRun, defectIssueIds);

        // putIfAbsent avoids overwriting a false already recorded for this run by an earlier row.
        result.putIfAbsent(testRunId, true);
    }

    /**
     * Resolves IDs to issue keys. IDs with no issue (null entries) and repeated keys are dropped,
     * and the order follows what IssueManager returns.
     */
    private List<String> getIssueKeys(final long[] issuesId) {
        final Set<Long> issueIds = Arrays.stream(issuesId).boxed().collect(Collectors.toSet());
        return issueManager.getIssueObjects(issueIds).stream()
                .filter(Objects::nonNull)
                .map(Issue::getKey)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Does nothing when no defect link type ID is available.
     */
    private void linkDefectsToTestIssue(@Nonnull ApplicationUser user, @Nonnull Long testIssueId, @Nonnull Set<Long> defectIds) {
        defectLinkTypeService.getDefectLinkTypeId()
                .ifPresent(linkTypeId -> linkDefectsByLinkType(user, testIssueId, defectIds, linkTypeId));
    }

    /**
     * Picks only links of exactly this type that touch the test issue and whose other end is one
     * of the defects: outward links are matched by destination and inward links by source. Inward
     * matches are passed to handleExistingLink first, then outward ones. Links of other types, or
     * to other issues, are left alone.
     */
    private void linkDefectsByLinkType(@Nonnull ApplicationUser user, @Nonnull Long testIssueId, @Nonnull Set<Long> defectIds, @Nonnull Long linkTypeId) {
        final Collection<IssueLink> outwardLinks = issueLinkManager.getOutwardLinks(testIssueId);

        final Stream<IssueLink> outwardDefectLinks = outwardLinks
                .stream()
                .filter(issueLink -> issueLink.getLinkTypeId().equals(linkTypeId))
                .filter(issueLink -> defectIds.contains(issueLink.getDestinationId()));

        final Collection<IssueLink> inwardLinks = issueLinkManager.getInwardLinks(testIssueId);

        final Stream<IssueLink> inwardDefectLinks = inwardLinks
                .stream()
                .filter(issueLink -> issueLink.getLinkTypeId().equals(linkTypeId))
                .filter(issueLink -> defectIds.contains(issueLink.getSourceId()));

        Stream.concat(inwardDefectLinks, outwardDefectLinks)
                .forEach(issueLink -> issueLinkCreator.handleExistingLink(issueLink, user));
    }

    /**
     * Links the defect to the test, test execution and affected requirements (as configured)
     * for every defect link type, then adds it to the test run.
     */
    private TestRunDefect getTestRunDefect(ApplicationUser user, @Nonnull TestRun testRun, long defectId) {
        // Runs once per configured defect link type, so with two types each enabled target
        // receives two links to the defect. With no types configured, no links are made, but the
        // defect is still added to the run below.
        ravenConfigurationService.getDefectIssueLinkTypes().stream()
                .map(IssueLinkType::getId)
                .forEach(linkTypeId -> {
                    // The test issue is looked up again on each pass. Requirement linking below
                    // also depends on it being found, not only on its ID being set.
                    final Long testIssueId = testRun.getTestIssueId();
                    MutableIssue testIssue = null;
                    if (testIssueId != null) {
                        testIssue = issueManager.getIssueObject(testIssueId);
                        if (testIssue != null && ravenConfiguration.isLinkDefectsToTestEnabled()) {
                            createFastLink(testIssueId, defectId, linkTypeId, null, user);
                        }
                    }
                    // The execution link does not depend on the test issue and has its own
                    // setting.
                    final Long testExecIssueId = testRun.getTestExecIssue();
                    if (issueManager.getIssueObject(testExecIssueId) != null && ravenConfiguration.isLinkDefectsToTestExecutionEnabled()) {
                        createFastLink(testExecIssueId, defectId, linkTypeId, null, user);
                    }
                    if (testIssue != null && ravenConfiguration.isLinkDefectsToRequirementsEnabled()) {
                        // Requirement IDs are gathered into a set, so each affected requirement is
                        // linked once per link type.
                        requirementService.getAffectedRequirementIssues(testIssue).stream()
                                .map(Issue::getId)
                                .collect(Collectors.toSet())
                                .forEach(requirementId -> createFastLink(requirementId, defectId, linkTypeId, null, user));
                    }
                });
        // Added once, after all link types are processed. The result may be null, which
        // createTestRunDefect filters out.
        return testRunRepository.addTestRunDefect(testRun.getID(), defectId);
    }

    /**
     * CreateException is logged and swallowed, so one failed link neither stops the remaining
     * links nor prevents the defect from being added to the run. Every caller here passes a null
     * sequence.
     */
    private void createFastLink(long sourceId, long destinationId, long linkTypeId, Long sequence, ApplicationUser user) {
        try {
            issueLinkCreator.createLink(sourceId, destinationId, linkTypeId, sequence, user);
        } catch (CreateException e1) {
            logger.error("Unable to create (fast) link.", e1);
        }
    }
}
