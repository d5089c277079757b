package com.soldara.raven.service.analytics;

import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.event.analytics.AnalyticsEventType;

/**
 * Publishes usage analytics events on the host's event bus.
 */
@RavenComponent
public interface XrayEventPublisherService {
    /**
     * Publishes an analytics event that carries only its type.
     */
    void publish(AnalyticsEventType eventType);

    /**
     * Publishes an event the caller has already built, unlike publish(AnalyticsEventType).
     */
    void publish(AbstractEvent event);
}
