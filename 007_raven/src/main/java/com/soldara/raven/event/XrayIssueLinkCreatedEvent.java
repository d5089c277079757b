/*
 * Event that announces newly created links that share one link type, with asynchronous delivery
 * preferred. It accepts a single link or a list, and optionally a context map for the platform
 * base event. The getters return the stored list and type as they were given.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.google.common.collect.Lists;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.List;
import java.util.Map;

@AsynchronousPreferred
public class XrayIssueLinkCreatedEvent extends AbstractEvent
{

    private final List<RavenIssueLink> links;
    private final RavenIssueLinkType type;

    public XrayIssueLinkCreatedEvent(RavenIssueLink newLink, RavenIssueLinkType type)
    {
        // Wraps the single link in a new mutable list, so every constructor exposes a list.
        this.links = Lists.newArrayList(newLink);
        this.type = type;
    }

    public XrayIssueLinkCreatedEvent(List<RavenIssueLink> newLink, RavenIssueLinkType type)
    {
        // Keeps the caller's list by reference, not as a copy.
        this.links = newLink;
        this.type = type;
    }

    public XrayIssueLinkCreatedEvent(Map<String, Object> context, List<RavenIssueLink> newLink, RavenIssueLinkType type)
    {
        super(context);
        this.links = newLink;
        this.type = type;
    }

    public List<RavenIssueLink> getLinks()
    {
        return links;
    }

    public RavenIssueLinkType getType()
    {
        return type;
    }

}
