/*
 * Event for links removed between test executions and test plans, without the asynchronous marker
 * of its Async counterpart. It keeps the list by reference and records the logged-in user at
 * construction.
 */
package com.soldara.raven.event;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.util.UserUtil;

import java.util.List;

public class XrayTestExecTestPlanLinkDeletedEvent extends AbstractEvent
{

    private final List<RavenIssueLink> links;
	private final ApplicationUser applicationUser;

    public XrayTestExecTestPlanLinkDeletedEvent(List<RavenIssueLink> links)
    {
        this.links = links;
		this.applicationUser = UserUtil.getLoggedInUser();
    }

    public List<RavenIssueLink> getLinks()
    {
        return links;
    }

	public ApplicationUser getApplicationUser()
	{
		return applicationUser;
	}

}
