package com.soldara.raven.service.timetracking.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.beans.timetracking.TimeTrackingBean;
import com.soldara.raven.model.TTWorklog;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.service.timetracking.TestRunTimeTrackingManager;

import java.util.Optional;

import net.java.ao.DBParam;

public class TestRunTimeTrackingManagerImpl implements TestRunTimeTrackingManager {
    private final ActiveObjects activeObjects;

    public TestRunTimeTrackingManagerImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<TimeTracking> create(TestRun testRun, TimeTrackingBean bean) {
        // Null input gives empty rather than an error; getOrCreate relies on this, since its run
        // is never null there.
        if (testRun == null || bean == null) {
            return Optional.empty();
        }
        final TimeTracking timeTracking = activeObjects.create(TimeTracking.class,
                new DBParam("ELAPSED_TIME", bean.getElapsedTime()),
                new DBParam("START_DATE", bean.getStartDate()));
        // The run must point to the new timer and be saved, or the next lookup would find none and
        // create another.
        testRun.setTimeTracking(timeTracking);
        testRun.save();
        return Optional.of(timeTracking);
    }

    @Override
    public void addWorklog(int timeTrackingId, Long workLogId) {
        final TimeTracking timeTracking = activeObjects.get(TimeTracking.class, timeTrackingId);
        if (timeTracking != null) {
            activeObjects.create(TTWorklog.class,
                    new DBParam("TIME_TRACKING_ID", timeTracking.getID()),
                    new DBParam("WORK_LOG_ID", workLogId));
        }
    }

    @Override
    public void start(TestRun testRun) {
        final TimeTracking timeTracking = getOrCreate(testRun);
        // A start date of 0 marks a stopped timer; starting a running timer keeps its first start
        // so no counted time is lost.
        if (timeTracking.getStartDate() == 0) {
            timeTracking.setStartDate(System.currentTimeMillis());
            timeTracking.save();
        }
    }

    @Override
    public void stop(TestRun testRun) {
        final TimeTracking timeTracking = testRun.getTimeTracking();
        // Only a running timer adds time. Math.max keeps a start later than now from lowering the
        // count. Example: elapsed 60000, started 30000 ms ago, gives 90000.
        if (timeTracking != null && timeTracking.getStartDate() != 0) {
            timeTracking.setElapsedTime(timeTracking.getElapsedTime()
                    + Math.max(0, System.currentTimeMillis() - timeTracking.getStartDate()));
            timeTracking.setStartDate(0);
            timeTracking.save();
        }
    }

    @Override
    public void reset(TestRun testRun, boolean restart) {
        final TimeTracking timeTracking = testRun.getTimeTracking();
        // With no timer and no restart there is nothing to clear, so no timer is created.
        if (timeTracking == null && !restart) {
            return;
        }
        final TimeTracking current = timeTracking != null ? timeTracking : getOrCreate(testRun);
        current.setElapsedTime(0);
        current.setStartDate(restart ? System.currentTimeMillis() : 0);
        current.save();
    }

    /**
     * get() is safe here: create only returns empty for a null run or bean.
     */
    private TimeTracking getOrCreate(TestRun testRun) {
        return Optional.ofNullable(testRun.getTimeTracking())
                .orElseGet(() -> create(testRun, new TimeTrackingBean(0, 0, 0)).get());
    }
}
