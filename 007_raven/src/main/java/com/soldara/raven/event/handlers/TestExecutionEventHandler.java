/*
 * Cleans up, migrates and reports data of a Test Execution issue as Jira issue events arrive.
 * Deletion and issue-type change hand the same cleanup to the thread pool executor. That cleanup
 * removes the execution's test runs and its outward links to Test Plans. A fix-version change on
 * update publishes an event carrying test environments and fix versions read from the event. A
 * move migrates the attachments of every test run and every step result from the source project,
 * while creation and other events are ignored.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.event.TestExecutionFixVersionChangedEvent;
import com.soldara.raven.event.handlers.helpers.XrayEventHelper;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.requirement.executor.XrayThreadPoolExecutor;
import com.soldara.raven.service.EventHelperService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultManager;

import java.util.Collection;
import java.util.Optional;

import net.java.ao.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state; each handler method works only from the event and the injected services.
 */
public class TestExecutionEventHandler implements RavenIssueEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(TestExecutionEventHandler.class);
    private final XrayEventHelper xrayEventHelper;
    private final RavenAttachmentService ravenAttachmentService;
    private final TestRunManager testRunManager;
    private final EventHelperService eventHelperService;
    private final EventPublisher eventPublisher;
    private final TestStepResultManager testStepResultManager;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final XrayThreadPoolExecutor threadPoolExecutor;

    public TestExecutionEventHandler(final XrayEventHelper xrayEventHelper, RavenAttachmentService ravenAttachmentService,
            TestRunManager testRunManager, EventHelperService eventHelperService, EventPublisher eventPublisher,
            TestStepResultManager testStepResultManager, RavenIssueLinkManager ravenIssueLinkManager,
            final XrayThreadPoolExecutor threadPoolExecutor) {
        this.xrayEventHelper = xrayEventHelper;
        this.ravenAttachmentService = ravenAttachmentService;
        this.testRunManager = testRunManager;
        this.eventHelperService = eventHelperService;
        this.eventPublisher = eventPublisher;
        this.testStepResultManager = testStepResultManager;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    public void handleIssueTypeChanged(IssueEvent event) {
        Issue issue = event.getIssue();
        // The issue is read from the event before submission, so the task captures only the issue;
        // the cleanup runs through threadPoolExecutor rather than on the calling thread's path.
        threadPoolExecutor.executeTask(() -> deleteRelatedEntities(issue));
    }

    @Override
    public void handleDeleted(IssueEvent event) {
        Issue issue = event.getIssue();
        threadPoolExecutor.executeTask(() -> deleteRelatedEntities(issue));
    }

    /**
     * Test runs are removed first, then the outward Test Execution to Test Plan links.
     */
    private void deleteRelatedEntities(Issue issue) {
        logger.info("Deleting related test exec entities '{}'", issue.getKey());

        // remove Test Executions (Test Run Results)
        testRunManager.deleteTestRunsForIssue(issue);

        // remove from Test Plan
        ravenIssueLinkManager.deleteOutwardIssueLinks(issue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN, true);

        logger.info("Cleanup of test exec issue '{}' completed with success upon deletion.", issue.getKey());
    }

    @Override
    public void handleCreated(IssueEvent event) {}

    @Override
    public void handleUpdated(IssueEvent event) {
        // Publishes only when the fix versions changed, carrying the removed test environments and
        // fix versions for recalculation.
        if (eventHelperService.hasFixVersionChanged(event)) {
            logger.info("Recalculating status custom fields due to Fix-Version change on Test Execution");
            Collection<String> removedEnvironments = eventHelperService.getTestEnvironments(event);
            Collection<String> removedFixVersions = eventHelperService.getFixVersions(event);
            eventPublisher.publish(new TestExecutionFixVersionChangedEvent(event.getIssue(), removedEnvironments,
                    removedFixVersions));
        }
    }

    @Override
    public void handleMoved(IssueEvent event) {
        Issue issue = event.getIssue();
        // A move event without an issue is ignored.
        if (issue == null) {
            return;
        }
        // Nothing is migrated when the event has no source project; otherwise the source project's
        // original key is used to find the stored attachments.
        xrayEventHelper.getSourceProjectFromEvent(event)
                       .ifPresent(project -> migrateAttachments(issue, project.getOriginalKey()));
    }

    @Override
    public void handleOther(IssueEvent event) {}

    private void migrateAttachments(Issue issue, String oldProjectKey) {
        // The issue's key in the old project is required; if it is missing, the error is logged
        // and no attachments move.
        Optional<String> oldIssueKeyOpt = eventHelperService.findIssueKeyByProjectKey(issue, oldProjectKey);
        if (!oldIssueKeyOpt.isPresent()) {
            logger.error("Old issue key not found for issue {} in project {}", issue.getKey(), oldProjectKey);
            return;
        }
        // Each test run of the execution contributes its own run attachments and the attachments
        // of its step results.
        testRunManager.getAllTestRunsForExecution(issue)
                      .stream()
                      .map(Entity::getID)
                      .forEach(id -> migrateAllAttachmentsTypes(id, issue, oldProjectKey, oldIssueKeyOpt.get()));
    }

    private void migrateAllAttachmentsTypes(Integer id, Issue issue, String oldProjectKey, String oldIssueKey) {
        // Run-level attachments move before the run is looked up again for its step results.
        migrateTestRunAttachments(id, issue, oldProjectKey, oldIssueKey);

        migrateTestStepsResultAttachments(id, issue, oldProjectKey, oldIssueKey);
    }

    private void migrateTestRunAttachments(Integer id, Issue issue, String oldProjectKey, String oldIssueKey) {
        migrateTypeAttachments(id, issue, oldProjectKey, oldIssueKey, AttachmentEntityType.TEST_RUN);
    }

    private void migrateTestStepsResultAttachments(Integer id, Issue issue, String oldProjectKey, String oldIssueKey) {
        // The run is fetched again by id to find its step results. A missing run is logged and
        // skipped, after its run-level attachments were already moved.
        TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            logger.error("No test run found with id {}", id);
            return;
        }

        testStepResultManager.findByRun(testRun)
                             .stream()
                             .map(Entity::getID)
                             .forEach(resultId -> migrateTypeAttachments(resultId, issue, oldProjectKey, oldIssueKey,
                                     AttachmentEntityType.TEST_STEP_RESULT));
    }

    private void migrateTypeAttachments(Integer id, Issue issue, String oldProjectKey, String oldIssueKey,
            AttachmentEntityType attachmentType) {
        // Attachments are found by the entity id plus attachment type, and the same id is passed
        // as the owner when each one is moved.
        ravenAttachmentService.getAttachments(id, attachmentType)
                              .forEach(attachment -> eventHelperService.moveAttachment(id, attachment, issue,
                                      oldProjectKey, oldIssueKey));
    }


}
