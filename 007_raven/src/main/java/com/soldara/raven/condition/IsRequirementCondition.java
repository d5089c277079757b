package com.soldara.raven.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RequirementProjectMappingManager;

/**
 *
 *         The IsRequirementCondition class checks if the Issue is of
 *         one of the configured issue types and if it's in a Requirement project.
 * 
 */
public class IsRequirementCondition extends AbstractIssueCondition {

    private final RequirementProjectMappingManager requirementProjectMappingManager;
    private final IssueTypeMappingManager issueTypeMappingManager;

    /**
     * Constructor for {@link IsRequirementCondition}
     * 
     * @param requirementProjectMappingManager
     *            RequirementProjectMappingManager - tells whether a project is
     *            a Requirement project
     * @param issueTypeMappingManager
     *            IssueTypeMappingManager - provides the Requirement issue types
     */
    public IsRequirementCondition(RequirementProjectMappingManager requirementProjectMappingManager,
            IssueTypeMappingManager issueTypeMappingManager) {
        this.requirementProjectMappingManager = requirementProjectMappingManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
    }

    /**
     * Both checks must hold: the project is a Requirement project, and the issue type is one of
     * the configured Requirement types.
     */
    @Override
    public boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper jiraHelper) {
        // Short-circuits, so the issue type list is only fetched for Requirement projects.
        return requirementProjectMappingManager.isMappedProject(issue.getProjectObject())
                && issueTypeMappingManager.getIssueTypes().contains(issue.getIssueType());
    }

}
