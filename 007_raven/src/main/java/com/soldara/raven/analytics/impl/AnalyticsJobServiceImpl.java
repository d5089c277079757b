package com.soldara.raven.analytics.impl;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.soldara.raven.analytics.AnalyticsJobService;
import com.soldara.raven.dao.AnalyticsDAO;
import com.soldara.raven.event.analytics.AnalyticsEvent;
import com.soldara.raven.event.analytics.AnalyticsEventType;

/**
 * While registered, counts each published analytics event in the usage counters of {@link AnalyticsDAO}.
 */
public class AnalyticsJobServiceImpl implements AnalyticsJobService {

    private final EventPublisher eventPublisher;
    private final AnalyticsDAO analyticsDAO;

    public AnalyticsJobServiceImpl(final EventPublisher eventPublisher, final AnalyticsDAO analyticsDAO) {
        this.eventPublisher = eventPublisher;
        this.analyticsDAO = analyticsDAO;
    }

    @Override
    public void registerJob() {
        // Until this is called, the listener methods receive no events and nothing is counted.
        eventPublisher.register(this);
    }

    @Override
    public void unregisterJob() {
        // Events published after this are not counted.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onAnalyticsEvent(final AnalyticsEvent event) {
        // Each event adds one to the count of its type.
        analyticsDAO.incrementCount(event.getEventType());
    }

    /**
     * Some callers publish the event type itself rather than an {@link AnalyticsEvent}.
     */
    @EventListener
    public void onAnalyticsEventType(final AnalyticsEventType eventType) {
        analyticsDAO.incrementCount(eventType);
    }
}
