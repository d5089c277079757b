/*
 * Cleans up after a precondition issue when it is deleted or its type changes, and adjusts its
 * automated steps when it moves project. Deletion and type change share one path. That path first
 * removes inward test-precondition links, then deletes automated steps for Cucumber preconditions
 * if automated steps are enabled. Created, updated and other events do nothing here.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.event.handlers.helpers.XrayEventHelper;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.automatedsteps.AutomatedStepsIntegrityService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreConditionEventHandler implements RavenIssueEventHandler {

    private final Logger log = LoggerFactory.getLogger(PreConditionEventHandler.class);

    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final RavenCustomFieldValueProvider ravenCustomFieldValueProvider;
    private final AutomatedStepsIntegrityService automatedStepsIntegrityService;
    private final XrayEventHelper xrayEventHelper;
    private final RavenConfiguration ravenConfiguration;

    public PreConditionEventHandler(final RavenIssueLinkManager ravenIssueLinkManager,
                                    final RavenCustomFieldValueProvider ravenCustomFieldValueProvider,
                                    final AutomatedStepsIntegrityService automatedStepsIntegrityService,
                                    final XrayEventHelper xrayEventHelper,
                                    final RavenConfiguration ravenConfiguration) {
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.ravenCustomFieldValueProvider = ravenCustomFieldValueProvider;
        this.automatedStepsIntegrityService = automatedStepsIntegrityService;
        this.xrayEventHelper = xrayEventHelper;
        this.ravenConfiguration = ravenConfiguration;
    }

    @Override
    public void handleIssueTypeChanged(final IssueEvent event) {
        // A type change is handled exactly like deletion, so all links and automated steps are
        // removed even though the issue itself still exists.
        deleteRelatedEntities(event);
    }

    private void deleteRelatedEntities(final IssueEvent event) {
        final Issue issue = event.getIssue();

        log.info("Deleting test links of precondition issue '{}'", issue.getKey());
        // Removes inward links of the test-precondition type pointing at this issue, so tests stop
        // referencing it before its automated steps are cleaned up.
        ravenIssueLinkManager.deleteInwardIssueLinksEnforced(issue, RavenIssueLinkType.TEST_PRECONDITION);

        log.info("Deleting Auto Steps associated with test issue '{}'", issue.getKey());
        cleanUpAutoSteps(issue);

        log.info("Cleanup of precondition issue '{}' completed with success upon deletion.", issue.getKey());
    }

    @Override
    public void handleDeleted(final IssueEvent event) {
        deleteRelatedEntities(event);
    }

    private void cleanUpAutoSteps(final Issue issue) {
        // Both conditions must hold. A non-Cucumber precondition, or automated steps switched off
        // in configuration, leaves the steps untouched.
        if (ravenCustomFieldValueProvider.isCucumberPrecondition(issue) && ravenConfiguration.isAutomatedStepsEnabled()) {
            automatedStepsIntegrityService.deleteAutomatedSteps(issue);
        }
    }

    @Override
    public void handleCreated(IssueEvent event) {

    }

    @Override
    public void handleUpdated(IssueEvent event) {

    }

    @Override
    public void handleMoved(final IssueEvent event) {
        final Issue issue = event.getIssue();

        // The source project value itself is unused. Only whether the helper finds one in the
        // event decides if project-change handling runs.
        xrayEventHelper.getSourceProjectFromEvent(event).ifPresent(project ->
                handleProjectChanged(issue));
    }

    private void handleProjectChanged(final Issue issue) {
        // On a move only the automated steps are adjusted; precondition links are kept.
        automatedStepsIntegrityService.handleProjectChange(issue);
    }

    @Override
    public void handleOther(IssueEvent event) {

    }
}
