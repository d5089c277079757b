package com.soldara.raven.service.analytics.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.event.analytics.AnalyticsEvent;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.service.analytics.XrayEventPublisherService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayEventPublisherServiceImpl implements XrayEventPublisherService {
    private static final Logger LOGGER = LoggerFactory.getLogger(XrayEventPublisherServiceImpl.class);

    private final EventPublisher eventPublisher;

    public XrayEventPublisherServiceImpl(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void publish(AnalyticsEventType eventType) {
        // Wraps the type and goes through the guarded overload below, so a failing publisher is
        // only logged here too.
        publish(new AnalyticsEvent(eventType));
    }

    @Override
    public void publish(AbstractEvent event) {
        // Analytics must never break the action that triggered them.
        try {
            eventPublisher.publish(event);
        } catch (RuntimeException e) {
            // Only the event's class name is logged, not its contents; with the exception as last
            // argument SLF4J prints its stack trace.
            LOGGER.warn("Could not publish analytics event {}", event.getClass().getSimpleName(), e);
        }
    }
}
