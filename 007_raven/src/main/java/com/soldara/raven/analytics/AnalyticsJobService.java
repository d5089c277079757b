package com.soldara.raven.analytics;

import com.soldara.raven.RavenComponent;

/**
 * The job that collects the usage analytics: the counts of the plug-in's analytics events.
 */
@RavenComponent
public interface AnalyticsJobService {

    /**
     * Starts counting the published analytics events.
     */
    void registerJob();

    /**
     * Stops counting them.
     */
    void unregisterJob();
}
