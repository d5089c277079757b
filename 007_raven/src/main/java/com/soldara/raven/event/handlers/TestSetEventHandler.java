/*
 * Handles issue events for test set issues. Deletion removes the set's outward test links. An
 * update whose change log shows a Fix Version change publishes a TestSetFixVersionChangedEvent
 * carrying the issue and the fix versions from the event, but only when status recalculation is
 * enabled in the configuration. Creation, moves, type changes and other events are ignored.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.event.TestSetFixVersionChangedEvent;
import com.soldara.raven.service.EventHelperService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSetEventHandler implements RavenIssueEventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TestSetEventHandler.class);
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final EventHelperService eventHelperService;
    private final RavenConfiguration ravenConfiguration;
    private final EventPublisher eventPublisher;

    public TestSetEventHandler(RavenIssueLinkManager ravenIssueLinkManager,
                               EventHelperService eventHelperService,
                               RavenConfiguration ravenConfiguration,
                               EventPublisher eventPublisher) {

        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.eventHelperService = eventHelperService;
        this.ravenConfiguration = ravenConfiguration;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void handleIssueTypeChanged(IssueEvent event) {
        //NOOP
    }

    @Override
    public void handleDeleted(IssueEvent event) {
        Issue issue = event.getIssue();
        LOG.info("Deleting test links of test set issue '{}'", issue.getKey());
        // Only outward TESTSET_TEST links, from the set to its tests, are removed here; links that
        // other issues hold toward the set are not touched by this handler.
        ravenIssueLinkManager.deleteOutwardIssueLinksEnforced(issue, RavenIssueLinkType.TESTSET_TEST);
        LOG.info("Cleanup of test set issue '{}' completed with success upon deletion.", issue.getKey());
    }

    @Override
    public void handleCreated(IssueEvent event) {
        //NOOP
    }

    @Override
    public void handleUpdated(IssueEvent event) {
        Issue issue = event.getIssue();

        // if Fix Version changed, the status might have changed too
        if (eventHelperService.hasFixVersionChanged(event)) {
            LOG.info("Recalculating status custom fields due to Fix-Version change on Test Set");
            // The info line is logged on every Fix Version change, even when recalculation is
            // disabled and no event is published. The recalculation itself is left to the
            // listeners of the published event.
            if (this.ravenConfiguration.isStatusRecalculationEnabled())
                this.eventPublisher.publish(new TestSetFixVersionChangedEvent(issue, eventHelperService.getFixVersions(event)));
        }
    }

    @Override
    public void handleOther(IssueEvent event) {
        //NOOP
    }

    @Override
    public void handleMoved(IssueEvent event) {
        //NOOP
    }
}
