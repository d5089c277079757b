package com.soldara.raven.zephyrimport;

import java.util.Map;

/**
 * The status mappings of a Zephyr import: Zephyr status id to Raven status id, for schedules
 * (test runs) and for step results.
 */
public interface UnarchivedLinks {

    /**
     * Keys are Long: a lookup with an Integer key finds no entry.
     */
    Map<Long, Long> getScheduleStatuses();

    Map<Long, Long> getStepStatuses();
}
