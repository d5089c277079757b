package com.soldara.raven.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.model.TestRun;
import java.util.List;

/**
 * Issue links between test executions and defects.
 */
@RavenComponent
public interface DefectLinkService {
    List<Issue> getLinkedTests(Issue testExec);

    List<Issue> getLinkedDefects(Issue testExec);

    /**
     * Throws CreateException when the link cannot be created. createLinkById takes the defect by
     * issue id instead.
     */
    void createLink(Issue testExecution, Issue bugIssue) throws CreateException;

    void createLinkById(Issue testExecution, Long bugIssueId) throws CreateException;

    void removeLink(Issue testExecution, Issue bugIssue) throws RemoveException;

    /**
     * Remote links are addressed by external id, not by an issue.
     */
    void deleteRemoteLink(Issue testExecution, String externalID) throws RemoveException;

    void createRemoteLink(TestRun testRun, ApplicationLink linkedJiraApplicationLink, RemoteIssueLinkBean2 result, Issue testExecution);

    boolean isDefectLink(IssueLink issueLink);

    /**
     * These two checks take raw source, destination and link type ids rather than an IssueLink.
     */
    boolean isDefectLinkById(Long sourceId, Long destId, Long linkTypeId);

    boolean isTestExecutionLinkById(Long sourceId, Long destId, Long linkTypeId);
}
