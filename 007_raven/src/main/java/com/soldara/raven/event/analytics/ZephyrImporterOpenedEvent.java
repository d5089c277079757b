package com.soldara.raven.event.analytics;

import com.atlassian.jira.event.AbstractEvent;

/**
 * Has no payload; the fixed name is the whole analytics record.
 */
public class ZephyrImporterOpenedEvent extends AbstractEvent {

    private static final String ZEPHYR_IMPORTER_ENTERED_EVENT = "Zephyr Import Open";

    /**
     * Returns the name of the event
     *
     * @return the name of the event
     */
    public String getEventName(){
        return ZEPHYR_IMPORTER_ENTERED_EVENT;
    }
}
