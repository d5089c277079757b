/*
 * Contract for finding the handler for a Raven issue type and for passing Jira issue events,
 * including issue type changes, to that handler.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.jira.event.issue.IssueEvent;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;

import java.util.Optional;

@RavenComponent
public interface IssueEventHandlingManager {
    Optional<RavenIssueEventHandler> getEventHandler(RavenIssueType issueType);

    void handleEvent(IssueEvent event);

    void handleIssueTypeChanged(IssueEvent event);
}
