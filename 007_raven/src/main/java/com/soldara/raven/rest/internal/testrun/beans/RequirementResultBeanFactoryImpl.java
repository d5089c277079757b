package com.soldara.raven.rest.internal.testrun.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.service.PermissionService;

import java.util.Optional;

public class RequirementResultBeanFactoryImpl implements RequirementResultBeanFactory {

    private final IssueManager issueManager;
    private final PermissionService permissionService;

    public RequirementResultBeanFactoryImpl(IssueManager issueManager, PermissionService permissionService) {
        this.issueManager = issueManager;
        this.permissionService = permissionService;
    }

    @Override
    public TestRunRequirementResultBean createBean(TestRunRequirement requirementResult) {
        // A requirement issue that no longer exists still gives a bean, with a null key and
        // summary.
        return toBean(requirementResult, issueManager.getIssueObject(requirementResult.getRequirementIssue()));
    }

    @Override
    public Optional<TestRunRequirementResultBean> createBeanIfVisible(TestRunRequirement requirementResult, ApplicationUser user) {
        // A missing issue, a null user or a failed browse check each give empty.
        return Optional.ofNullable(issueManager.getIssueObject(requirementResult.getRequirementIssue()))
                .filter(issue -> user != null && permissionService.canBrowse(issue))
                .map(issue -> toBean(requirementResult, issue));
    }

    private TestRunRequirementResultBean toBean(TestRunRequirement requirementResult, Issue requirement) {
        RequirementStatus[] statuses = RequirementStatus.values();
        // The stored status is an ordinal of RequirementStatus, so reordering that enum changes
        // the meaning of stored results. Values out of range, such as -1 or values().length, read
        // as NOTRUN.
        int ordinal = requirementResult.getStatus();
        RequirementStatus status = ordinal >= 0 && ordinal < statuses.length ? statuses[ordinal] : RequirementStatus.NOTRUN;
        return new TestRunRequirementResultBean(requirementResult.getRequirementIssue(),
                requirement == null ? null : requirement.getKey(),
                requirement == null ? null : requirement.getSummary(),
                status.name(), status.getLabel(), status.getColor());
    }
}
