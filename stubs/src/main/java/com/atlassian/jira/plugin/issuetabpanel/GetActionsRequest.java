// Stand-in for the Jira host API (com.atlassian.jira.plugin.issuetabpanel).
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public class GetActionsRequest
{
    private final Issue issue;
    private final ApplicationUser remoteUser;

    public GetActionsRequest(Issue issue, ApplicationUser remoteUser)
    {
        this.issue = issue;
        this.remoteUser = remoteUser;
    }

    public Issue issue()
    {
        return issue;
    }

    public ApplicationUser remoteUser()
    {
        return remoteUser;
    }

    public ApplicationUser loggedInUser()
    {
        return remoteUser;
    }
}
