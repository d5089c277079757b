/*
 * Analytics event for call-test actions that holds one call-test event type. Its analytics map
 * holds only a fixed category, whatever the type is.
 */
package com.soldara.raven.event.analytics;

import com.atlassian.jira.event.AbstractEvent;

import java.util.Collections;
import java.util.Map;

public class CallTestEvent extends AbstractEvent
{
    private static final String CATEGORY = "Test Definition";
    
    private final CallTestEventType callStepEventType;
    
    public CallTestEvent(CallTestEventType callStepEventType)
    {
        this.callStepEventType = callStepEventType;
    }
    
    public CallTestEventType getCallStepEventType()
    {
        return callStepEventType;
    }
    
    public Map<String, Object> convertAnalyticsBeanToMap()
    {
        // Returns the immutable one-entry map {"Category": "Test Definition"}, so callers cannot
        // add keys to it.
        return Collections.singletonMap("Category", CATEGORY);
    }
}
