package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.model.AnalyticsEntry;

import java.sql.SQLException;
import java.util.List;

/**
 * Usage counters of the plug-in's analytics events.
 */
@RavenComponent
public interface AnalyticsDAO {

    /**
     * Adds one to the stored counter of the event.
     */
    void incrementCount(AnalyticsEventType event);

    /**
     * All counters; a database failure is thrown as SQLException to the caller.
     */
    List<AnalyticsEntry> getEntries() throws SQLException;
}
