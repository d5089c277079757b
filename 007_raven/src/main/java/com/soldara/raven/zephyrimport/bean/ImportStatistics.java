package com.soldara.raven.zephyrimport.bean;

/**
 * The numbers of tests and schedules a Zephyr import converted, with or without warnings, or not.
 */
public class ImportStatistics {
    /**
     * Every counter is guarded by this object's lock, so several workers may add to one instance;
     * each getter reads one counter, so reading several gives no single snapshot.
     */
    private long testsSucceeded;
    private long testsWithWarnings;
    private long testsFailed;
    private long schedulesSucceeded;
    private long schedulesWithWarnings;
    private long schedulesFailed;

    /**
     * The count is added as given; nothing checks its sign.
     */
    public synchronized void addTestsSucceeded(long count) {
        testsSucceeded += count;
    }

    public synchronized void addTestsWithWarnings(long count) {
        testsWithWarnings += count;
    }

    public synchronized void addTestsFailed(long count) {
        testsFailed += count;
    }

    public synchronized void addSchedulesSucceeded(long count) {
        schedulesSucceeded += count;
    }

    public synchronized void addSchedulesWithWarnings(long count) {
        schedulesWithWarnings += count;
    }

    public synchronized void addSchedulesFailed(long count) {
        schedulesFailed += count;
    }

    public synchronized long getTestsSucceeded() {
        return testsSucceeded;
    }

    public synchronized long getTestsWithWarnings() {
        return testsWithWarnings;
    }

    public synchronized long getTestsFailed() {
        return testsFailed;
    }

    public synchronized long getSchedulesSucceeded() {
        return schedulesSucceeded;
    }

    public synchronized long getSchedulesWithWarnings() {
        return schedulesWithWarnings;
    }

    public synchronized long getSchedulesFailed() {
        return schedulesFailed;
    }
}
