package com.soldara.raven.event.analytics;

import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.model.TestRunAnalyticsBean;

import java.util.Map;

/**
 * The converter chosen by the event type decides which bean fields become analytics properties.
 */
public class TestRunEvent extends AbstractEvent {

    private TestRunEventType testRunEventType;
    private TestRunAnalyticsBean testRunAnalyticsBean;

    /**
     * TestRunEvent constructor
     *
     * @param testRunEventType
     * @param testRunAnalyticsBean
     */
    public TestRunEvent(TestRunEventType testRunEventType, TestRunAnalyticsBean testRunAnalyticsBean){
        this.testRunEventType = testRunEventType;
        this.testRunAnalyticsBean = testRunAnalyticsBean;
    }

    /**
     * Returns the type of the event
     *
     * @return the type of the event
     */
    public TestRunEventType getTestRunEventType(){
        return testRunEventType;
    }

    /**
     * Returns the object that have the parameters of the event
     *
     * @return the object that have the parameters of the event
     */
    public TestRunAnalyticsBean getTestRunAnalyticsBean() {
        return testRunAnalyticsBean;
    }

    /**
     * Convert the event into a map
     *
     * @return map containing the parameters of the event
     */
    public Map<String, Object> convertAnalyticsBeanToMap() {
        // Throws NullPointerException if the event type is null.
        return testRunEventType.convertBeanToMap(testRunAnalyticsBean);
    }
}
