// Stand-in for the Jira host API (com.atlassian.jira.bc.issue.link).
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;

/**
 * Reads, creates and deletes links to remote objects.
 */
public interface RemoteIssueLinkService
{
    RemoteIssueLinkResult getRemoteIssueLinkByGlobalId(ApplicationUser user, Issue issue, String globalId);

    RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue);

    CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink);

    RemoteIssueLinkResult create(ApplicationUser user, CreateValidationResult validationResult);

    DeleteValidationResult validateDelete(ApplicationUser user, Long remoteIssueLinkId);

    void delete(ApplicationUser user, DeleteValidationResult validationResult);

    class RemoteIssueLinkResult extends ServiceResultImpl
    {
        private final RemoteIssueLink remoteIssueLink;

        public RemoteIssueLinkResult(ErrorCollection errorCollection, RemoteIssueLink remoteIssueLink)
        {
            super(errorCollection);
            this.remoteIssueLink = remoteIssueLink;
        }

        public RemoteIssueLink getRemoteIssueLink()
        {
            return remoteIssueLink;
        }
    }

    class RemoteIssueLinksResult extends ServiceResultImpl
    {
        private final List<RemoteIssueLink> remoteIssueLinks;

        public RemoteIssueLinksResult(ErrorCollection errorCollection, List<RemoteIssueLink> remoteIssueLinks)
        {
            super(errorCollection);
            this.remoteIssueLinks = remoteIssueLinks;
        }

        public List<RemoteIssueLink> getRemoteIssueLinks()
        {
            return remoteIssueLinks;
        }
    }

    class RemoteIssueLinkListResult extends RemoteIssueLinksResult
    {
        public RemoteIssueLinkListResult(ErrorCollection errorCollection, List<RemoteIssueLink> remoteIssueLinks)
        {
            super(errorCollection, remoteIssueLinks);
        }
    }

    class CreateValidationResult extends ServiceResultImpl
    {
        private final RemoteIssueLink remoteIssueLink;

        public CreateValidationResult(ErrorCollection errorCollection, RemoteIssueLink remoteIssueLink)
        {
            super(errorCollection);
            this.remoteIssueLink = remoteIssueLink;
        }

        public RemoteIssueLink getRemoteIssueLink()
        {
            return remoteIssueLink;
        }
    }

    class DeleteValidationResult extends ServiceResultImpl
    {
        private final Long remoteIssueLinkId;

        public DeleteValidationResult(ErrorCollection errorCollection, Long remoteIssueLinkId)
        {
            super(errorCollection);
            this.remoteIssueLinkId = remoteIssueLinkId;
        }

        public Long getRemoteIssueLinkId()
        {
            return remoteIssueLinkId;
        }
    }
}
