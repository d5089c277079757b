package com.soldara.raven.service.timetracking;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.testrun.beans.RegisterLogWorkBean;

import javax.ws.rs.core.Response;

/**
 * The timer of a test run as used from the execution page; each call answers with the timer's state.
 */
@RavenComponent
public interface TestRunTimeTrackingService {
    Response getTimeTracking(Integer testRunId);

    /**
     * A start time of zero or less means now, and the stop calls read their time the same way;
     * times are epoch milliseconds.
     */
    Response startTimeTracking(Integer testRunId, long startedTime);

    Response resetTimeTracking(Integer testRunId);

    Response stopTimeTracking(Integer testRunId, long stoppedTime);

    Response registerWorklog(Integer testRunId, RegisterLogWorkBean logWorkBean);

    Response autoStopTimeTracking(Integer testRunId, long stopTime);

    /**
     * The time is milliseconds or a duration text.
     */
    Response setTime(Integer testRunId, String time);
}
