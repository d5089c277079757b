package com.soldara.raven.appmigration.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The time tracking of a migrated test run and the ids of its worklogs.
 */
public class CallStepInfo {

    private final int timeTrackingId;
    private final long startDate;
    private final long elapsedTime;
    private final List<Long> worklogIds = new ArrayList<>();

    public CallStepInfo(int timeTrackingId, long startDate, long elapsedTime) {
        this.timeTrackingId = timeTrackingId;
        this.startDate = startDate;
        this.elapsedTime = elapsedTime;
    }

    public int getTimeTrackingId() {
        return timeTrackingId;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * The live list: changes made through it stay in this object. Ids keep the order they were
     * added in, duplicates and nulls included.
     */
    public List<Long> getWorklogIds() {
        return worklogIds;
    }

    public void addWorklogId(Long worklogId) {
        worklogIds.add(worklogId);
    }
}
