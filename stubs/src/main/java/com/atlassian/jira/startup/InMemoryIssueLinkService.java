// Stand-in for the Jira host: reading and deleting issue links.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.Objects;

/**
 * Checks the calls and hands them on to the issue link manager. A link is found by its source, destination and
 * link type, when that link type exists. Deleting a link takes linking enabled, a link the manager holds, an issue
 * at one of its ends, and the link issues permission in that issue's project. Deleting from a failed validation is
 * refused.
 */
public class InMemoryIssueLinkService implements IssueLinkService {

    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final PermissionManager permissionManager;

    public InMemoryIssueLinkService(IssueLinkManager issueLinkManager, IssueLinkTypeManager issueLinkTypeManager,
            PermissionManager permissionManager) {
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId) {
        if (sourceId == null || destinationId == null || issueLinkTypeId == null
                || issueLinkTypeManager.getIssueLinkType(issueLinkTypeId) == null) {
            return null;
        }
        return issueLinkManager.getIssueLink(sourceId, destinationId, issueLinkTypeId);
    }

    @Override
    public DeleteIssueLinkValidationResult validateDelete(ApplicationUser user, Issue issue, IssueLink issueLink) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (!issueLinkManager.isLinkingEnabled()) {
            errors.addErrorMessage("Issue linking is disabled", ErrorCollection.Reason.FORBIDDEN);
        } else if (issueLink == null || issueLink.getId() == null || issueLinkManager.getIssueLink(issueLink.getId()) == null) {
            errors.addErrorMessage("No issue link " + (issueLink == null ? null : issueLink.getId()),
                    ErrorCollection.Reason.NOT_FOUND);
        } else if (issue == null) {
            errors.addErrorMessage("No issue given", ErrorCollection.Reason.VALIDATION_FAILED);
        } else if (!Objects.equals(issue.getId(), issueLink.getSourceId())
                && !Objects.equals(issue.getId(), issueLink.getDestinationId())) {
            errors.addErrorMessage("Issue " + issue.getKey() + " is at neither end of issue link " + issueLink.getId(),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        } else if (!permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, issue, user)) {
            errors.addErrorMessage("You may not delete the links of issue " + issue.getKey(), ErrorCollection.Reason.FORBIDDEN);
        }
        return new UserDeleteValidationResult(errors, issueLink, user);
    }

    @Override
    public void delete(DeleteIssueLinkValidationResult validationResult) {
        if (validationResult == null || !validationResult.isValid()) {
            throw new IllegalStateException("The issue link deletion was not validated: "
                    + (validationResult == null ? null : validationResult.getErrorCollection().getErrorMessages()));
        }
        ApplicationUser user = validationResult instanceof UserDeleteValidationResult
                ? ((UserDeleteValidationResult) validationResult).user : null;
        issueLinkManager.removeIssueLink(validationResult.getIssueLink(), user);
    }

    /** A validation result that remembers who asked, for the deletion. */
    private static class UserDeleteValidationResult extends DeleteIssueLinkValidationResult {

        private final ApplicationUser user;

        UserDeleteValidationResult(ErrorCollection errorCollection, IssueLink issueLink, ApplicationUser user) {
            super(errorCollection, issueLink);
            this.user = user;
        }
    }
}
