// Stand-in for the Jira host API (com.atlassian.jira.bc.issue.link).
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/**
 * Reads and deletes issue links.
 */
public interface IssueLinkService
{
    IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId);

    DeleteIssueLinkValidationResult validateDelete(ApplicationUser user, Issue issue, IssueLink issueLink);

    void delete(DeleteIssueLinkValidationResult validationResult);

    class DeleteIssueLinkValidationResult extends ServiceResultImpl
    {
        private final IssueLink issueLink;

        public DeleteIssueLinkValidationResult(ErrorCollection errorCollection, IssueLink issueLink)
        {
            super(errorCollection);
            this.issueLink = issueLink;
        }

        public IssueLink getIssueLink()
        {
            return issueLink;
        }
    }
}
