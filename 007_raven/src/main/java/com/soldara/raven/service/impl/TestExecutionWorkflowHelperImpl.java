/*
 * Moves test execution issues through their Jira workflow according to two configured target
 * statuses, one applied before execution and one after; "none" disables either.
 * transitionIssueForExecution tries the before-execution status first and falls back to the
 * after-execution status only when that attempt reports nothing to do. Each transition looks for
 * an available workflow action leading to the target status for the logged-in user. It then
 * validates and executes that action through IssueService, adding any problems to the shared
 * ErrorCollection.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.TestExecutionWorkflowHelper;
import com.soldara.raven.util.UserUtil;

import java.util.Collection;
import java.util.List;

public class TestExecutionWorkflowHelperImpl implements TestExecutionWorkflowHelper {

    /**
     * Configuration value that turns off a transition or the resolution.
     */
    private final String NONE = "none";

    private final I18nHelper i18nHelper;
    private final IssueManager issueManager;
    private final IssueService issueService;
    private final RavenConfiguration ravenConfiguration;
    private final IssueWorkflowManager issueWorkflowManager;
    private final WorkflowManager workflowManager;
    private final StatusManager statusManager;
    private final TestRunRepository testRunRepository;

    public TestExecutionWorkflowHelperImpl(I18nHelper i18nHelper, IssueManager issueManager,
        IssueService issueService,
        RavenConfiguration ravenConfiguration,
        IssueWorkflowManager issueWorkflowManager,
        WorkflowManager workflowManager,
        StatusManager statusManager,
        TestRunRepository testRunRepository) {
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.issueService = issueService;
        this.ravenConfiguration = ravenConfiguration;
        this.issueWorkflowManager = issueWorkflowManager;
        this.workflowManager = workflowManager;
        this.statusManager = statusManager;
        this.testRunRepository = testRunRepository;
    }

    @Override
    public boolean transitionIssueForExecution(Long issueId, ErrorCollection errors) {
        String transitionStatusBeforeExecutionOption = ravenConfiguration
            .getTransitionStatusBeforeExecution();
        String transitionStatusAfterExecutionOption = ravenConfiguration
            .getTransitionStatusAfterExecution();

        // A null result means the before-execution rule did not apply because the issue has no
        // test runs. A true or false result from an actual attempt ends the method without trying
        // the after-execution status.
        if (!NONE.equals(transitionStatusBeforeExecutionOption)) {
            Boolean transitioned = transitionToStatusWithResolution(issueId, errors);
            if (transitioned != null) {
                return transitioned;
            }
        }

        if (!NONE.equals(transitionStatusAfterExecutionOption)) {
            return transitionToStatus(issueId, errors);
        }
        return false;
    }

    @Override
    public boolean transitionTestRuns(List<TestRun> testRuns, ErrorCollection errors) {
        // reduce with logicalOr evaluates every element, so every run's issue is transitioned and
        // collects errors even after one returns true. The result is true if any transition was
        // executed, and an empty list gives false.
        return testRuns.stream().map(TestRun::getTestExecIssue)
            .map(testIssue -> transitionIssueForExecution(testIssue, errors))
            .reduce(false, Boolean::logicalOr);
    }

    /**
     * Returns null when the option is none or the issue has no test runs. Returns false when the
     * issue already has the target status or no action leads there. Otherwise returns the outcome
     * of the transition.
     */
    @Override
    public Boolean transitionToStatusWithResolution(Long issueId, ErrorCollection errors) {
        String transitionStatusBeforeExecutionOption = ravenConfiguration.getTransitionStatusBeforeExecution();
        String resolutionOption = ravenConfiguration
            .getTransitionResolution();

        if (!NONE.equals(transitionStatusBeforeExecutionOption) && testRunRepository
            .hasTestRuns(issueId)) {
            MutableIssue issueObject = issueManager.getIssueObject(issueId);
            // An issue already in the target status counts as no transition and adds no error.
            if(issueObject.getStatusId().equals(transitionStatusBeforeExecutionOption)) {
                return false;
            }

            IssueInputParameters issueInputParameters = new IssueInputParametersImpl();
            // The resolution is sent only when one is configured; null and "none" leave it unset.
            if(resolutionOption != null && !NONE.equals(resolutionOption)) {
                issueInputParameters.setResolutionId(resolutionOption);
            }
            int actionId = findTransitionActionId(
                issueObject,
                transitionStatusBeforeExecutionOption);
            if (actionId != -1) {
                return executeTransition(issueId, actionId, issueInputParameters, errors);
            } else {
                // The message names the issue's current status and the configured target status,
                // looked up through StatusManager.
                errors.addErrorMessage(i18nHelper
                    .getText("test-execution.workflow-status.error-message",
                        issueObject.getStatus().getName(),
                        statusManager.getStatus(transitionStatusBeforeExecutionOption).getName()));
                return false;
            }
        }
        return null;
    }

    @Override
    public Boolean transitionToStatus(Long issueId, ErrorCollection errors) {
        String transitionStatusAfterExecutionOption = ravenConfiguration
            .getTransitionStatusAfterExecution();
        Issue issueObject = issueManager.getIssueObject(issueId);

        if (!NONE.equals(transitionStatusAfterExecutionOption) && !NONE.equals(issueObject)) {
            if(issueObject.getStatusId().equals(transitionStatusAfterExecutionOption)) {
                return false;
            }

            IssueInputParametersImpl issueInputParameters = new IssueInputParametersImpl();
            int actionId = findTransitionActionId(
                issueObject,
                transitionStatusAfterExecutionOption);
            if (actionId != -1) {
                return executeTransition(issueId, actionId, issueInputParameters, errors);
            } else {
                errors.addErrorMessage(i18nHelper
                    .getText("test-execution.workflow-status.error-message",
                        issueObject.getStatus().getName(),
                        statusManager.getStatus(transitionStatusAfterExecutionOption).getName()));
                return false;
            }
        }

        return false;
    }

    /**
     * Validates as the logged-in user first and calls transition only when validation passes.
     * Errors from either step are copied into errors, and the method returns false.
     */
    private boolean executeTransition(Long issueId, int actionId, IssueInputParameters issueInputParameters,
        ErrorCollection errors) {
        IssueService.TransitionValidationResult transitionValidationResult = issueService
            .validateTransition(UserUtil.getLoggedInUser(), issueId, actionId,
                issueInputParameters);
        if (transitionValidationResult.isValid()) {
            IssueService.IssueResult issueResult = issueService.transition(UserUtil.getLoggedInUser(),
                transitionValidationResult);
            if (!issueResult.isValid()) {
                errors.addErrorCollection(issueResult.getErrorCollection());
                return false;
            }
        } else {
            errors.addErrorCollection(transitionValidationResult.getErrorCollection());
            return false;
        }
        return true;
    }

    /**
     * Scans the actions available to the logged-in user and returns the first one whose next
     * status id equals the target. For example, with actions 11 → status 3 and 21 → status 5, a
     * target of 5 returns 21. -1 means no available action reaches the status.
     */
    private int findTransitionActionId(Issue issue, String status) {
        for (ActionDescriptor descriptor :
            (Collection<ActionDescriptor>) issueWorkflowManager.getAvailableActions(issue, UserUtil.getLoggedInUser())) {
            String nextStatusForAction = workflowManager.getNextStatusIdForAction(issue, descriptor.getId());
            if (status.equals(nextStatusForAction)) {
                return descriptor.getId();
            }
        }
        return -1;
    }
}
