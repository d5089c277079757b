// Stand-in for the Jira host API (com.atlassian.jira.event.issue): published when an issue is archived.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public class IssueArchivedEvent
{
    private final Issue issue;
    private final ApplicationUser user;

    public IssueArchivedEvent(Issue issue, ApplicationUser user)
    {
        this.issue = issue;
        this.user = user;
    }

    public Issue getIssue()
    {
        return issue;
    }

    public ApplicationUser getUser()
    {
        return user;
    }
}
