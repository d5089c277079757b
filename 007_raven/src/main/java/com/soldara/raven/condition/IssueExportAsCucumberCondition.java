/*
 * Decides whether an issue web fragment is shown by asking the injected export manager whether the
 * issue can be exported as Cucumber. The user and helper arguments are never read, and nothing is
 * cached, so each call asks again.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.service.RavenIssueExportManager;

public class IssueExportAsCucumberCondition extends AbstractIssueCondition {

    private final RavenIssueExportManager issueExportManager;

    public IssueExportAsCucumberCondition(RavenIssueExportManager issueExportManager){
        this.issueExportManager = issueExportManager;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper jiraHelper) {
        return issueExportManager.isExportableAsCucumber(issue);
    }
}
