package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * The timer of a test run: the time already counted and, while running, when it was started.
 */
public interface TimeTracking extends Entity {

    /**
     * Counted time in milliseconds.
     */
    long getElapsedTime();
    void setElapsedTime(long elapsedTime);

    /**
     * Start of the running period in epoch milliseconds; 0 when the timer is stopped.
     */
    long getStartDate();
    /**
     * Epoch milliseconds; 0 means the timer is stopped.
     */
    void setStartDate(long startDate);

    /**
     * Found through the getTimeTracking getter on TTWorklog; renaming that getter breaks this
     * relation.
     */
    @OneToMany(reverse = "getTimeTracking")
    TTWorklog[] getWorklogs();
}
