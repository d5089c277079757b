// Stand-in for the Jira host: in-memory issue event types.
package com.atlassian.jira.startup;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the event types added, each stored with the next id.
 */
public class InMemoryEventTypeManager implements EventTypeManager {

    private final List<EventType> eventTypes = new ArrayList<>();
    private long nextId = 10000;

    @Override
    public synchronized Collection<EventType> getEventTypes() {
        return new ArrayList<>(eventTypes);
    }

    @Override
    public synchronized void addEventType(EventType eventType) {
        eventTypes.add(new EventType(nextId++, eventType.getName(), eventType.getDescription(), eventType.getTemplateId()));
    }
}
