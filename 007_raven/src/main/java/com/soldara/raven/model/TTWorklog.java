package com.soldara.raven.model;

import net.java.ao.Entity;

/**
 * A Jira work log written from the timer of a test run.
 */
public interface TTWorklog extends Entity {

    TimeTracking getTimeTracking();
    void setTimeTracking(TimeTracking timeTracking);

    /**
     * The id of the Jira worklog, kept as a plain value rather than an entity reference.
     */
    Long getWorkLogId();
    void setWorkLogId(Long workLogId);
}
