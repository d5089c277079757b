/*
 * Callbacks that a per-issue-type handler implements. For each event the manager calls at most one
 * of them, chosen by event type id or by an issue type change.
 */
package com.soldara.raven.event.handlers;

import com.atlassian.jira.event.issue.IssueEvent;
import com.soldara.raven.RavenComponent;

@RavenComponent
public interface RavenIssueEventHandler {
    void handleIssueTypeChanged(IssueEvent event);

    void handleDeleted(IssueEvent event);

    void handleCreated(IssueEvent event);

    void handleUpdated(IssueEvent event);

    void handleMoved(IssueEvent event);

    void handleOther(IssueEvent event);
}
