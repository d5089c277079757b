package com.soldara.raven.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Remote issue links and application links.
 */
@RavenComponent
public interface RemoteIssueService {
    /**
     * globalId and applicationId identify the remote object.
     */
    RemoteIssueLink createRemoteLink(Issue destination, String globalId, Long applicationId);

    RemoteIssueLink addRemoteLink(Issue testIssue, String api);
    
    /**
     * Empty Optional when the remote links of the destination are not found.
     */
    Optional<List<RemoteIssueLink>> getRemoteLinks(Issue destination);

    /**
     * The remote issue (by id or key) in the application of that link id; null when it cannot be read.
     */
    RemoteIssueLinkBean2 getRemoteLinkBean(String remoteIssueId, String applicationId);

    Collection<ApplicationLink> getApplicationLinks();

    ApplicationLink getApplicationLink(String applicationId);
}
