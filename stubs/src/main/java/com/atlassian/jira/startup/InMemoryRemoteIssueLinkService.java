// Stand-in for the Jira host: reading, creating and deleting remote issue links.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.UrlValidator;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

/**
 * Checks the calls and hands them on to the remote issue link manager. Reading the links of an issue takes the
 * browse permission in its project, creating and deleting one the link issues permission. A new link must name an
 * existing issue, have no id yet, a title, a valid URL and a global id no other link of the issue has. Creating
 * from a failed validation creates nothing and answers its errors.
 */
public class InMemoryRemoteIssueLinkService implements RemoteIssueLinkService {

    private final IssueManager issueManager;
    private final PermissionManager permissionManager;
    private final InMemoryRemoteIssueLinkManager remoteIssueLinkManager;

    public InMemoryRemoteIssueLinkService(IssueManager issueManager, PermissionManager permissionManager,
            InMemoryRemoteIssueLinkManager remoteIssueLinkManager) {
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
        this.remoteIssueLinkManager = remoteIssueLinkManager;
    }

    @Override
    public RemoteIssueLinkResult getRemoteIssueLinkByGlobalId(ApplicationUser user, Issue issue, String globalId) {
        ErrorCollection errors = new SimpleErrorCollection();
        RemoteIssueLink link = null;
        if (checkBrowse(user, issue, errors)) {
            link = remoteIssueLinkManager.getRemoteIssueLinkByGlobalId(issue, globalId);
            if (link == null) {
                errors.addErrorMessage("No remote link with global id " + globalId + " on issue " + issue.getKey(),
                        ErrorCollection.Reason.NOT_FOUND);
            }
        }
        return new RemoteIssueLinkResult(errors, link);
    }

    @Override
    public RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue) {
        ErrorCollection errors = new SimpleErrorCollection();
        return new RemoteIssueLinkListResult(errors, checkBrowse(user, issue, errors)
                ? remoteIssueLinkManager.getRemoteIssueLinksForIssue(issue) : new ArrayList<>());
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (remoteIssueLink == null) {
            errors.addErrorMessage("No remote link given", ErrorCollection.Reason.VALIDATION_FAILED);
            return new CreateValidationResult(errors, null);
        }
        Issue issue = remoteIssueLink.getIssueId() == null ? null : issueManager.getIssueObject(remoteIssueLink.getIssueId());
        if (issue == null) {
            errors.addError("issueId", "No issue with id " + remoteIssueLink.getIssueId(), ErrorCollection.Reason.VALIDATION_FAILED);
        } else if (!permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, issue, user)) {
            errors.addErrorMessage("You may not link issue " + issue.getKey(), ErrorCollection.Reason.FORBIDDEN);
        } else if (remoteIssueLink.getGlobalId() != null
                && remoteIssueLinkManager.getRemoteIssueLinkByGlobalId(issue, remoteIssueLink.getGlobalId()) != null) {
            errors.addError("globalId", "Issue " + issue.getKey() + " already has a remote link with global id "
                    + remoteIssueLink.getGlobalId(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (remoteIssueLink.getId() != null) {
            errors.addError("id", "A new remote link must not have an id", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (StringUtils.isBlank(remoteIssueLink.getTitle())) {
            errors.addError("title", "A remote link must have a title", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (!UrlValidator.isValid(remoteIssueLink.getUrl())) {
            errors.addError("url", "Not a valid URL: " + remoteIssueLink.getUrl(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return new CreateValidationResult(errors, remoteIssueLink);
    }

    @Override
    public RemoteIssueLinkResult create(ApplicationUser user, CreateValidationResult validationResult) {
        if (validationResult == null) {
            throw new IllegalStateException("The remote link was not validated");
        }
        if (!validationResult.isValid()) {
            return new RemoteIssueLinkResult(validationResult.getErrorCollection(), null);
        }
        return new RemoteIssueLinkResult(new SimpleErrorCollection(),
                remoteIssueLinkManager.createRemoteIssueLink(validationResult.getRemoteIssueLink()));
    }

    @Override
    public DeleteValidationResult validateDelete(ApplicationUser user, Long remoteIssueLinkId) {
        ErrorCollection errors = new SimpleErrorCollection();
        RemoteIssueLink link = remoteIssueLinkId == null ? null : remoteIssueLinkManager.getRemoteIssueLink(remoteIssueLinkId);
        if (link == null) {
            errors.addErrorMessage("No remote link with id " + remoteIssueLinkId, ErrorCollection.Reason.NOT_FOUND);
        } else {
            Issue issue = issueManager.getIssueObject(link.getIssueId());
            if (!permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, issue, user)) {
                errors.addErrorMessage("You may not delete the remote links of issue " + (issue == null ? link.getIssueId()
                        : issue.getKey()), ErrorCollection.Reason.FORBIDDEN);
            }
        }
        return new DeleteValidationResult(errors, remoteIssueLinkId);
    }

    @Override
    public void delete(ApplicationUser user, DeleteValidationResult validationResult) {
        if (validationResult == null || !validationResult.isValid()) {
            throw new IllegalStateException("The remote link deletion was not validated: "
                    + (validationResult == null ? null : validationResult.getErrorCollection()));
        }
        remoteIssueLinkManager.removeRemoteIssueLink(validationResult.getRemoteIssueLinkId());
    }

    private boolean checkBrowse(ApplicationUser user, Issue issue, ErrorCollection errors) {
        if (issue == null) {
            errors.addErrorMessage("No issue given", ErrorCollection.Reason.VALIDATION_FAILED);
            return false;
        }
        if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            errors.addErrorMessage("You may not browse issue " + issue.getKey(), ErrorCollection.Reason.FORBIDDEN);
            return false;
        }
        return true;
    }
}
