/*
 * Web condition that shows requirement coverage sections only when three checks pass: the issue's
 * project is a mapped requirement project, its issue type is one of the mapped issue types, and
 * neither its labels nor its status are configured as hidden. The checks run in that order and
 * stop at the first failure, so the configuration lookups in isShowRequirementStatus run only for
 * mapped issues.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Sets;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RequirementProjectMappingManager;

import java.util.List;
import java.util.Set;

public class IsToShowRequirementCoverageSections extends AbstractIssueCondition {


    private final RequirementProjectMappingManager requirementProjectMappingManager;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final RavenConfigurationService ravenConfigurationService;

    public IsToShowRequirementCoverageSections(RequirementProjectMappingManager requirementProjectMappingManager,
                                               IssueTypeMappingManager issueTypeMappingManager,
                                               RavenConfigurationService ravenConfigurationService) {
        this.requirementProjectMappingManager = requirementProjectMappingManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.ravenConfigurationService = ravenConfigurationService;
    }

    /**
     * Return true if the issue's project is mapped, the issue's type is mapped and if the requirement status is to be shown
     * {@inheritDoc}
     */
    @Override
    public boolean shouldDisplay(final com.atlassian.jira.user.ApplicationUser user, final Issue issue, final JiraHelper jiraHelper) {

        // There is no null check on the issue, so callers must pass a non-null issue.
        return requirementProjectMappingManager.isMappedProject(issue.getProjectObject()) &&
                issueTypeMappingManager.getMappedIssueTypes().contains(issue.getIssueType()) &&
                isShowRequirementStatus(issue);
    }

    /**
     * Starts at true and turns false on the first label listed among the not-displayable labels,
     * or when the status id is among the not-displayable statuses. For example, with 'obsolete'
     * configured as a hidden label, an issue labelled 'obsolete' hides the sections whatever its
     * status.
     */
    private boolean isShowRequirementStatus(Issue issue) {
        boolean result = true;

        // Copying the configured labels into a hash set gives constant-time lookups as the issue's
        // labels are checked.
        Set<String> notDisplayableStatuses = Sets.newHashSet(this.ravenConfigurationService.getNotDisplayableLabels());
        Set<Label> labels = issue.getLabels();
        for (Label label : labels) {
            if (notDisplayableStatuses != null && notDisplayableStatuses.contains(label.getLabel())) {
                result = false;
                break;
            }
        }

        // The status list must not be null, since isEmpty is called on it; an empty list turns the
        // status check off.
        List<String> notDisplayableIssueStatuses = this.ravenConfigurationService.getNotDisplayableStatuses();
        // The configured statuses are status ids, compared with the issue's status id.
        if (!notDisplayableIssueStatuses.isEmpty() && notDisplayableIssueStatuses.contains(issue.getStatusId())) {
            result = false;
        }

        return result;
    }
}
