// Stand-in for the Jira host API (com.atlassian.jira.issue.link).
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

/**
 * Reads and changes issue links.
 */
public interface IssueLinkManager {

    List<IssueLink> getOutwardLinks(Long sourceIssueId);

    List<IssueLink> getInwardLinks(Long destinationIssueId);

    IssueLink getIssueLink(Long issueLinkId);

    IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId);

    void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence,
            ApplicationUser remoteUser) throws CreateException;

    void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser);

    boolean isLinkingEnabled();
}
