package com.soldara.raven.analytics;

import com.soldara.raven.RavenComponent;

/**
 * Schedules the periodic job that handles the collected usage analytics.
 */
@RavenComponent
public interface AnalyticsJobService {

    void registerJob();

    void unregisterJob();
}
