/*
 * Passes each Jira issue event to the handler for the issue's Raven type, then to the handler
 * method for the event type. handleEvent looks up the issue's type definition through
 * RavenIssueTypeService, maps it to one of five injected handlers, and dispatches on the event
 * type id. handleIssueTypeChanged instead takes the changed type that IssueFieldChangeService
 * extracts from the event and notifies that type's handler. Issues whose type has no Raven
 * definition or no mapped handler are ignored without error. The class keeps no mutable state, and
 * the constructor sets every field once.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.IssueFieldChangeService;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueEventHandlingManagerImpl implements IssueEventHandlingManager {
    private final Logger log = LoggerFactory.getLogger(IssueEventHandlingManagerImpl.class);

    private final RavenIssueTypeService ravenIssueTypeService;
    private final TestEventHandler testEventHandler;
    private final PreConditionEventHandler preConditionEventHandler;
    private final TestExecutionEventHandler testExecutionEventHandler;
    private final TestPlanEventHandler testPlanEventHandler;
    private final TestSetEventHandler testSetEventHandler;
    private final IssueFieldChangeService issueFieldChangeService;

    public IssueEventHandlingManagerImpl(RavenIssueTypeService ravenIssueTypeService,
                                         TestEventHandler testEventHandler,
                                         PreConditionEventHandler preConditionEventHandler,
                                         TestExecutionEventHandler testExecutionEventHandler,
                                         TestPlanEventHandler testPlanEventHandler,
                                         TestSetEventHandler testSetEventHandler,
                                         IssueFieldChangeService issueFieldChangeService) {
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.testEventHandler = testEventHandler;
        this.preConditionEventHandler = preConditionEventHandler;
        this.testExecutionEventHandler = testExecutionEventHandler;
        this.testPlanEventHandler = testPlanEventHandler;
        this.testSetEventHandler = testSetEventHandler;
        this.issueFieldChangeService = issueFieldChangeService;
    }

    /**
     * Resolves the handler from the issue carried by the event. An empty result means the event is
     * not for a supported Raven issue type.
     */
    private Optional<RavenIssueEventHandler> getEventHandler(final IssueEvent event) {
        final Issue issue = event.getIssue();

        final RavenIssueType issueTypeDef = ravenIssueTypeService.getIssueTypeDef(issue.getIssueType());
        // Issue types with no Raven definition stop here, before the switch, which would throw on
        // a null enum value.
        if (issueTypeDef == null)
            return Optional.empty();

        return getEventHandler(issueTypeDef);
    }

    @Override
    public Optional<RavenIssueEventHandler> getEventHandler(RavenIssueType issueType) {
        // Each supported Raven type maps to one handler, and both execution types share the
        // execution handler. Any other constant is logged at debug level and yields empty. Both
        // internal callers pass only non-null values.
        switch (issueType) {
            case TEST:
                return Optional.of(testEventHandler);
            case PRECONDITION:
                return Optional.of(preConditionEventHandler);
            case TESTPLAN:
                return Optional.of(testPlanEventHandler);
            case TESTSET:
                return Optional.of(testSetEventHandler);
            case TESTEXECUTION:
            case SUBTASKTESTEXECUTION:
                return Optional.of(testExecutionEventHandler);
            default:
                log.debug("Issue type '{}' not supported by Handling Manager", issueType.getName());
                return Optional.empty();
        }
    }

    @Override
    public void handleEvent(final IssueEvent event) {
        // When no handler matches, the event passes through without any call.
        getEventHandler(event).ifPresent(handler -> handleEventType(event, handler));
    }

    private void handleEventType(final IssueEvent event, final RavenIssueEventHandler handler) {
        final Long eventTypeId = event.getEventTypeId();

        // Checks run in this order: deleted, created, updated, moved, then a group of workflow and
        // generic events. An id outside all of these calls no handler method.
        if (EventType.ISSUE_DELETED_ID.equals(eventTypeId))
            handler.handleDeleted(event);
        else if (EventType.ISSUE_CREATED_ID.equals(eventTypeId))
            handler.handleCreated(event);
        else if (EventType.ISSUE_UPDATED_ID.equals(eventTypeId))
            handler.handleUpdated(event);
        else if (EventType.ISSUE_MOVED_ID.equals(eventTypeId))
            handler.handleMoved(event);
        else if (eventTypeId.equals(EventType.ISSUE_CLOSED_ID)
                || eventTypeId.equals(EventType.ISSUE_REOPENED_ID)
                || eventTypeId.equals(EventType.ISSUE_WORKSTARTED_ID)
                || eventTypeId.equals(EventType.ISSUE_WORKSTOPPED_ID)
                || eventTypeId.equals(EventType.ISSUE_RESOLVED_ID)
                || eventTypeId.equals(EventType.ISSUE_GENERICEVENT_ID)) {
            // Closed, reopened, work started, work stopped, resolved and generic events share this
            // one entry point. A handler can only tell them apart by reading the event type id
            // itself.
            handler.handleOther(event);
        }
    }

    @Override
    public void handleIssueTypeChanged(final IssueEvent event) {
        // Unlike handleEvent, the handler is chosen from the type that IssueFieldChangeService
        // extracts from the event, not from event.getIssue(). Only handleIssueTypeChanged is
        // called.
        getEventHandlerForChangedIssueType(event).ifPresent(handler -> handler.handleIssueTypeChanged(event));
    }

    private Optional<RavenIssueEventHandler> getEventHandlerForChangedIssueType(final IssueEvent event) {
        // Yields empty when the service reports no changed type or when that type has no mapped
        // handler. flatMap turns both cases into an empty Optional.
        return issueFieldChangeService.getChangedIssueType(event).flatMap(this::getEventHandler);
    }
}
