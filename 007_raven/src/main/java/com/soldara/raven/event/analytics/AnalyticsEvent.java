/*
 * Analytics event tagged with one fixed analytics event type, with asynchronous delivery
 * preferred. The constructor sets the type and nothing in this class changes it afterwards.
 */
package com.soldara.raven.event.analytics;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.DoNotObfuscate;

@AsynchronousPreferred
@DoNotObfuscate
public class AnalyticsEvent extends AbstractEvent
{
    private AnalyticsEventType eventType;
    
    public AnalyticsEvent(AnalyticsEventType eventType)
    {
        this.eventType = eventType;
    }
    
    public AnalyticsEventType getEventType()
    {
        return eventType;
    }
}
