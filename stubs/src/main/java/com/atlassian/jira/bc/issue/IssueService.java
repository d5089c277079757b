// Stand-in for the Jira host API (com.atlassian.jira.bc.issue).
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

/**
 * Validates and runs issue creation, update, transition and cloning.
 */
public interface IssueService
{
    IssueResult getIssue(ApplicationUser user, Long issueId);

    IssueResult getIssue(ApplicationUser user, String issueKey);

    IssueInputParameters newIssueInputParameters();

    CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters);

    IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult);

    UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters);

    IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult);

    IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail);

    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters);

    IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult);

    CloneValidationResult validateClone(ApplicationUser user, MutableIssue originalIssue, String summary, boolean cloneAttachments,
            boolean cloneSubTasks, boolean cloneLinks, Map<Object, Object> customFieldsToClone);

    IssueResult clone(ApplicationUser user, CloneValidationResult cloneValidationResult);

    class IssueValidationResult extends ServiceResultImpl
    {
        private final MutableIssue issue;

        public IssueValidationResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            super(errorCollection);
            this.issue = issue;
        }

        public MutableIssue getIssue()
        {
            return issue;
        }
    }

    class IssueResult extends IssueValidationResult
    {
        public IssueResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            super(issue, errorCollection);
        }
    }

    class CreateValidationResult extends IssueValidationResult
    {
        public CreateValidationResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            super(issue, errorCollection);
        }
    }

    class UpdateValidationResult extends IssueValidationResult
    {
        public UpdateValidationResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            super(issue, errorCollection);
        }
    }

    class TransitionValidationResult extends IssueValidationResult
    {
        public TransitionValidationResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            super(issue, errorCollection);
        }
    }

    class CloneValidationResult extends IssueResult
    {
        public CloneValidationResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            super(issue, errorCollection);
        }
    }
}
