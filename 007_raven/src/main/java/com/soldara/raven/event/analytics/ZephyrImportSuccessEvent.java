package com.soldara.raven.event.analytics;

import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.zephyrimport.bean.ImportStatistics;

/**
 * The event name is a fixed label, the same for every import regardless of its statistics.
 */
public class ZephyrImportSuccessEvent extends AbstractEvent {

    private final ImportStatistics statistics;
    private static final String ZEPHYR_IMPORT_SUCCESS_EVENT = "Zephyr Import Finished";

    /**
     * ZephyrImportSuccessEvent constructor
     *
     * @param statistics
     */
    public ZephyrImportSuccessEvent(ImportStatistics statistics){
        this.statistics = statistics;
    }

    /**
     * Returns the statistics of the Zephyr import
     *
     * @return the statistics of the Zephyr import
     */
    public ImportStatistics getStatistics(){
        return statistics;
    }

    /**
     * Returns the name of the event
     *
     * @return the name of the event
     */
    public String getEventName(){
        return ZEPHYR_IMPORT_SUCCESS_EVENT;
    }
}
