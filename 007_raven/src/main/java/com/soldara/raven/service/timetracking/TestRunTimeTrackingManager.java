package com.soldara.raven.service.timetracking;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.timetracking.TimeTrackingBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TimeTracking;

import java.util.Optional;

/**
 * The timer of each test run: started while the run executes, stopped when it gets another status.
 */
@RavenComponent
public interface TestRunTimeTrackingManager {
    /**
     * Gives the run a timer with the start and elapsed time of the bean.
     */
    Optional<TimeTracking> create(TestRun testRun, TimeTrackingBean bean);

    /**
     * Links a Jira work log written from the timer.
     */
    void addWorklog(int timeTrackingId, Long workLogId);

    /**
     * Starts the timer from now, creating an empty one if the run has none; a timer already
     * running keeps its start.
     */
    void start(TestRun testRun);

    /**
     * Adds the running period to the counted time.
     */
    void stop(TestRun testRun);

    /**
     * Sets the counted time to zero; with restart the timer runs again from now.
     */
    void reset(TestRun testRun, boolean restart);
}
