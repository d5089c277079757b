package com.soldara.raven.service;

import com.atlassian.jira.event.issue.IssueEvent;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;

import java.util.Optional;

/**
 * Reads the field changes carried by issue events.
 */
@RavenComponent
public interface IssueFieldChangeService {
    /**
     * The Raven issue type the issue was changed to by the event, if its issue type changed to one.
     */
    Optional<RavenIssueType> getChangedXrayIssueType(IssueEvent event);

    Optional<RavenIssueType> getChangedIssueType(IssueEvent event);
}
