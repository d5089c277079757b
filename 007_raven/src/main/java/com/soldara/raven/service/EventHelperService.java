package com.soldara.raven.service;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.Attachment;
import java.util.Collection;
import java.util.Optional;

/**
 * Helpers for handling issue events.
 */
@RavenComponent
public interface EventHelperService {
    Optional<String> findIssueKeyByProjectKey(Issue issue, String projectKey);

    /**
     * Needs both the old and the new issue key as well as the new issue, because the attachment
     * changes issue.
     */
    void moveAttachment(Integer stepId, Attachment oldAttachment, Issue newIssue, String oldIssueKey, String newIssueKey);

    boolean hasFixVersionChanged(IssueEvent issueEvent);

    /**
     * Fix versions and test environments are both read from the event as strings.
     */
    Collection<String> getFixVersions(IssueEvent issueEvent);

    Collection<String> getTestEnvironments(IssueEvent issueEvent);
}
