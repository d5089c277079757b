package com.soldara.raven.workflow.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.workflow.TestIssueWorkflowTransitionManager;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves a Test only through a transition the logged-in user can take, after the host's validation
 * passes.
 */
public class TestIssueWorkflowTransitionManagerImpl implements TestIssueWorkflowTransitionManager
{
    private static final Logger LOG = LoggerFactory.getLogger(TestIssueWorkflowTransitionManagerImpl.class);

    private final IssueService issueService;
    private final IssueWorkflowManager issueWorkflowManager;
    private final WorkflowManager workflowManager;
    private final StatusManager statusManager;
    private final I18nHelper i18nHelper;

    public TestIssueWorkflowTransitionManagerImpl(final IssueService issueService,
                                                  final IssueWorkflowManager issueWorkflowManager,
                                                  final WorkflowManager workflowManager,
                                                  final StatusManager statusManager,
                                                  final I18nHelper i18nHelper)
    {
        this.issueService = issueService;
        this.issueWorkflowManager = issueWorkflowManager;
        this.workflowManager = workflowManager;
        this.statusManager = statusManager;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public ServiceResultBean<Issue> transitionTo(final String workflowStatus, final Issue testIssue)
    {
        // Nothing to do: a blank status, or one the Test is already in, by exact id or by name in
        // any case, returns the Test unchanged.
        if (StringUtils.isBlank(workflowStatus) || isInStatus(testIssue.getStatus(), workflowStatus))
        {
            return ServiceResultBean.success(testIssue);
        }

        // Looked up before any transition, so an unknown status fails without asking the workflow.
        final Optional<Status> targetStatus = findStatus(workflowStatus);
        if (!targetStatus.isPresent())
        {
            LOG.debug("No workflow status named {} for Test {}", workflowStatus, testIssue.getKey());
            // The message names the current status and the text as the caller gave it.
            return ServiceResultBean.error(i18nHelper.getText("test-execution.workflow-status.error-message",
                    statusName(testIssue.getStatus()), workflowStatus), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        final ApplicationUser user = UserUtil.getLoggedInUser();
        // -1 means no available transition leads to the status for this user.
        final int actionId = findTransitionActionId(testIssue, targetStatus.get().getId(), user);
        if (actionId == -1)
        {
            // Here the status exists, so the message names it as the host spells it.
            return ServiceResultBean.error(i18nHelper.getText("test-execution.workflow-status.error-message",
                    statusName(testIssue.getStatus()), targetStatus.get().getName()), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Empty input parameters: the transition changes the status and sets no field values.
        final IssueService.TransitionValidationResult validationResult = issueService.validateTransition(user,
                testIssue.getId(), actionId, issueService.newIssueInputParameters());
        if (!validationResult.isValid())
        {
            return ServiceResultBean.error(validationResult.getErrorCollection());
        }
        // Runs only after validation passed; the returned issue is the moved one, not the one
        // passed in.
        final IssueService.IssueResult issueResult = issueService.transition(user, validationResult);
        if (!issueResult.isValid())
        {
            return ServiceResultBean.error(issueResult.getErrorCollection());
        }
        return ServiceResultBean.success(issueResult.getIssue());
    }

    private boolean isInStatus(final Status status, final String workflowStatus)
    {
        // A Test with no status is never in any status.
        return status != null && (StringUtils.equals(status.getId(), workflowStatus)
                || StringUtils.equalsIgnoreCase(status.getName(), workflowStatus));
    }

    /**
     * A status id wins over a status name.
     */
    private Optional<Status> findStatus(final String workflowStatus)
    {
        // Ids are matched over all statuses before any name is, so input "10001" finds the status
        // with id 10001 even if another status is named "10001".
        final Optional<Status> byId = statusManager.getStatuses().stream()
                .filter(status -> StringUtils.equals(status.getId(), workflowStatus))
                .findFirst();
        if (byId.isPresent())
        {
            return byId;
        }
        return statusManager.getStatuses().stream()
                .filter(status -> StringUtils.equalsIgnoreCase(status.getName(), workflowStatus))
                .findFirst();
    }

    private String statusName(final Status status)
    {
        // Messages show an empty name for a Test with no status.
        return status == null ? "" : status.getName();
    }

    /**
     * The first action available to the user leading to the status, -1 when there is none.
     */
    private int findTransitionActionId(final Issue issue, final String statusId, final ApplicationUser user)
    {
        // When several transitions lead to the status, the first one the host lists is taken.
        for (final ActionDescriptor descriptor : issueWorkflowManager.getAvailableActions(issue, user))
        {
            // The found status id is never null here, so a null next status id does not throw.
            if (statusId.equals(workflowManager.getNextStatusIdForAction(issue, descriptor.getId())))
            {
                return descriptor.getId();
            }
        }
        return -1;
    }
}
