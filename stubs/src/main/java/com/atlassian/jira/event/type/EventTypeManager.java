// Stand-in for the Jira host API (com.atlassian.jira.event.type).
package com.atlassian.jira.event.type;

import java.util.Collection;

/**
 * The issue event types known to the host.
 */
public interface EventTypeManager
{
    Collection<EventType> getEventTypes();

    void addEventType(EventType eventType);
}
