// Stand-in for the Atlassian event API (com.atlassian.event).
package com.atlassian.event.api;

/**
 * Hands events to the listeners registered for their type.
 */
public interface EventPublisher {

    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
