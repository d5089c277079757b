// Stand-in for the Jira host API (com.atlassian.jira.event.type).
package com.atlassian.jira.event.type;

public final class EventDispatchOption
{
    public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(EventType.ISSUE_UPDATED_ID);
    public static final EventDispatchOption ISSUE_ARCHIVED = new EventDispatchOption(EventType.ISSUE_ARCHIVED_ID);

    private final Long eventTypeId;

    private EventDispatchOption(Long eventTypeId)
    {
        this.eventTypeId = eventTypeId;
    }

    public Long getEventTypeId()
    {
        return eventTypeId;
    }
}
