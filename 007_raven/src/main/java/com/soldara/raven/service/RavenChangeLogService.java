package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import java.util.List;

/**
 * Writes change log entries of linked issues.
 */
@RavenComponent
public interface RavenChangeLogService {
    void addIssues(List<Issue> issues, Issue mainIssue, RavenIssueType ravenIssueType);

    /**
     * Same as addIssues, but takes Raven issue links instead of issues; both take the main issue
     * and the issue type.
     */
    void addLinkedIssues(List<RavenIssueLink> ravenIssueLinks, Issue mainIssue, RavenIssueType ravenIssueType);
}
