/*
 * Event that announces removed links sharing one link type, with asynchronous delivery preferred.
 * It also records the user logged in when the event was built. Both constructors keep the caller's
 * list by reference, and the second also passes a context map to the platform base event.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.util.UserUtil;

import java.util.List;
import java.util.Map;

@AsynchronousPreferred
public class XrayIssueLinkDeletedEvent extends AbstractEvent
{

    private final List<RavenIssueLink> links;
    private final RavenIssueLinkType type;
	private final ApplicationUser applicationUser;

    public XrayIssueLinkDeletedEvent(List<RavenIssueLink> newArrayList, RavenIssueLinkType type)
    {
        this.links = newArrayList;
        this.type = type;
		// Reads the user at construction, so a listener gets the user who was current when the
		// event was made, not when it handles the event.
		this.applicationUser = UserUtil.getLoggedInUser();
    }

    public XrayIssueLinkDeletedEvent(Map<String, Object> context, List<RavenIssueLink> newArrayList, RavenIssueLinkType type)
    {
        super(context);
        this.links = newArrayList;
        this.type = type;
		this.applicationUser = UserUtil.getLoggedInUser();
    }

    public List<RavenIssueLink> getLinks()
    {
        return links;
    }

    public RavenIssueLinkType getType()
    {
        return type;
    }

	public ApplicationUser getApplicationUser()
	{
		return applicationUser;
	}

}
