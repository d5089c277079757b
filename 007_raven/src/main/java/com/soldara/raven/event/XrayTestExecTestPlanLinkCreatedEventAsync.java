/*
 * Asynchronous-preferred counterpart of the synchronous link-created event, with the same content.
 * It keeps the caller's link list by reference and reads the logged-in user once, in the
 * constructor, not when a listener runs.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.util.UserUtil;

import java.util.List;

@AsynchronousPreferred
public class XrayTestExecTestPlanLinkCreatedEventAsync extends AbstractEvent
{

    private final List<RavenIssueLink> links;
	private final ApplicationUser applicationUser;

    public XrayTestExecTestPlanLinkCreatedEventAsync(List<RavenIssueLink> links)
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
