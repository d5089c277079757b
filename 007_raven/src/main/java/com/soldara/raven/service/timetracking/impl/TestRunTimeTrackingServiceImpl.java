package com.soldara.raven.service.timetracking.impl;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.beans.timetracking.LogWorkBean;
import com.soldara.raven.beans.timetracking.TimeTrackingBean;
import com.soldara.raven.model.TTWorklog;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.testrun.beans.RegisterLogWorkBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.timetracking.TestRunTimeTrackingManager;
import com.soldara.raven.service.timetracking.TestRunTimeTrackingService;
import com.soldara.raven.util.UserUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * The timer of a test run: times are epoch milliseconds sent by the execution page, the counted time is
 * in milliseconds. Changing the timer needs the permission to execute the run's test execution. Work
 * logged from the timer goes to the test execution issue and resets the timer.
 */
public class TestRunTimeTrackingServiceImpl implements TestRunTimeTrackingService {
    /**
     * Converts seconds to milliseconds. Jira durations and worklog time spent are in seconds, the
     * timer in milliseconds.
     */
    private static final long MILLIS = 1000L;

    private final TestRunRepository testRunRepository;
    private final TestRunTimeTrackingManager timeTrackingManager;
    private final WorklogManager worklogManager;
    private final IssueManager issueManager;
    private final PermissionService permissionService;
    private final TimeTrackingConfiguration timeTrackingConfiguration;

    public TestRunTimeTrackingServiceImpl(TestRunRepository testRunRepository,
            TestRunTimeTrackingManager timeTrackingManager, WorklogManager worklogManager, IssueManager issueManager,
            PermissionService permissionService, TimeTrackingConfiguration timeTrackingConfiguration) {
        this.testRunRepository = testRunRepository;
        this.timeTrackingManager = timeTrackingManager;
        this.worklogManager = worklogManager;
        this.issueManager = issueManager;
        this.permissionService = permissionService;
        this.timeTrackingConfiguration = timeTrackingConfiguration;
    }

    @Override
    public Response getTimeTracking(Integer testRunId) {
        TestRun testRun = findRun(testRunId);
        if (testRun == null) {
            return notFound(testRunId);
        }
        // Reading needs only browse permission; every change goes through update, which needs
        // execute permission.
        if (!permissionService.canBrowse(executionOf(testRun))) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, "You cannot browse the test execution of this test run");
        }
        return state(testRun);
    }

    @Override
    public Response startTimeTracking(Integer testRunId, long startedTime) {
        return update(testRunId, (testRun, timeTracking) -> {
            // Starting a running timer is ignored so its first start stays. A start time of 0 or
            // less means now, by the server clock.
            if (timeTracking.getStartDate() == 0) {
                timeTracking.setStartDate(startedTime > 0 ? startedTime : System.currentTimeMillis());
                timeTracking.save();
            }
        });
    }

    @Override
    public Response resetTimeTracking(Integer testRunId) {
        // The manager reads the timer from the run, which update has already given one. A reset
        // also stops the timer.
        return update(testRunId, (testRun, timeTracking) -> timeTrackingManager.reset(testRun, false));
    }

    @Override
    public Response stopTimeTracking(Integer testRunId, long stoppedTime) {
        return update(testRunId, (testRun, timeTracking) -> stop(timeTracking, stoppedTime));
    }

    @Override
    public Response autoStopTimeTracking(Integer testRunId, long stopTime) {
        // Takes the same path as a manual stop.
        return update(testRunId, (testRun, timeTracking) -> stop(timeTracking, stopTime));
    }

    /**
     * Sets the counted time, given in milliseconds or as a duration ("1h 30m"); a running timer goes on from now.
     */
    @Override
    public Response setTime(Integer testRunId, String time) {
        Optional<Long> millis = parseMillis(time);
        // Text that parses neither way, or gives a negative count, is refused before the run is
        // looked up, so a bad time gives 400 even for an unknown run.
        if (!millis.isPresent() || millis.get() < 0) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Invalid time: " + time);
        }
        return update(testRunId, (testRun, timeTracking) -> {
            timeTracking.setElapsedTime(millis.get());
            // A running timer restarts from now, so the time before this call is not added again
            // on stop. Example: set 600000 while running, then stop 5 s later, gives 605000.
            if (timeTracking.getStartDate() != 0) {
                timeTracking.setStartDate(System.currentTimeMillis());
            }
            timeTracking.save();
        });
    }

    @Override
    public Response registerWorklog(Integer testRunId, RegisterLogWorkBean logWorkBean) {
        if (logWorkBean == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "No worklog given");
        }
        // Time spent is in seconds and must be positive; the remaining estimate is optional and
        // may be zero.
        Optional<Long> timeSpent = parseSeconds(logWorkBean.getTimeSpent());
        if (!timeSpent.isPresent() || timeSpent.get() <= 0) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Invalid time spent: " + logWorkBean.getTimeSpent());
        }
        Optional<Long> remaining = Optional.empty();
        if (StringUtils.isNotBlank(logWorkBean.getRemainingEstimate())) {
            remaining = parseSeconds(logWorkBean.getRemainingEstimate());
            if (!remaining.isPresent() || remaining.get() < 0) {
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                        "Invalid remaining estimate: " + logWorkBean.getRemainingEstimate());
            }
        }
        // The user is checked before the run, so an anonymous request gets 401 even when the run
        // does not exist.
        ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
        if (user == null) {
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, "No user logged in");
        }
        Long newEstimate = remaining.orElse(null);
        return update(testRunId, (testRun, timeTracking) -> {
            Issue execution = executionOf(testRun);
            // The given start date is epoch milliseconds; without one the worklog starts now.
            Date startDate = logWorkBean.getStartDate() == null ? new Date() : new Date(logWorkBean.getStartDate());
            // The remaining estimate passed is null when none was given.
            Worklog worklog = worklogManager.create(user, new WorklogImpl(worklogManager, execution, null, user.getKey(),
                    logWorkBean.getComment(), startDate, null, null, timeSpent.get()), newEstimate, true);
            // The link is only written when Jira returns a stored worklog with an id; the reset
            // below runs either way.
            if (worklog != null && worklog.getId() != null) {
                timeTrackingManager.addWorklog(timeTracking.getID(), worklog.getId());
            }
            // Clears the counted time and stops the timer; time logged through the linked worklogs
            // is shown separately.
            timeTrackingManager.reset(testRun, false);
        });
    }

    private Response update(Integer testRunId, BiConsumer<TestRun, TimeTracking> change) {
        TestRun testRun = findRun(testRunId);
        if (testRun == null) {
            return notFound(testRunId);
        }
        Issue execution = executionOf(testRun);
        // A run without a test execution issue cannot be changed.
        if (execution == null || !permissionService.canExecute(execution)) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, "You cannot execute this test run");
        }
        // Every change works on a stored timer, created empty if the run has none.
        TimeTracking timeTracking = Optional.ofNullable(testRun.getTimeTracking())
                .orElseGet(() -> timeTrackingManager.create(testRun, new TimeTrackingBean(0, 0, 0)).orElse(null));
        if (timeTracking == null) {
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "The timer of the test run could not be created");
        }
        change.accept(testRun, timeTracking);
        // The run is read again so the answer shows the saved state, including a timer just
        // created.
        return state(findRun(testRunId));
    }

    private static void stop(TimeTracking timeTracking, long stoppedTime) {
        if (timeTracking.getStartDate() != 0) {
            // A stop time of 0 or less means now. Example: started at 1000, stopped at 61000, with
            // 5000 counted, gives 65000.
            long end = stoppedTime > 0 ? stoppedTime : System.currentTimeMillis();
            timeTracking.setElapsedTime(timeTracking.getElapsedTime() + Math.max(0, end - timeTracking.getStartDate()));
            timeTracking.setStartDate(0);
            timeTracking.save();
        }
    }

    private Response state(TestRun testRun) {
        TimeTracking timeTracking = testRun.getTimeTracking();
        if (timeTracking == null) {
            return Response.ok(new TimeTrackingBean(0, 0, 0, logWork(testRun, 0))).build();
        }
        // Logged time is the sum of the linked Jira worklogs in seconds; the set drops duplicate
        // ids so no worklog is counted twice.
        Set<Long> worklogIds = Arrays.stream(Optional.ofNullable(timeTracking.getWorklogs()).orElse(new TTWorklog[0]))
                .map(TTWorklog::getWorkLogId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        long loggedSeconds = worklogIds.isEmpty() ? 0 : worklogManager.getWorklogsForIds(worklogIds).stream()
                .map(Worklog::getTimeSpent)
                .filter(Objects::nonNull)
                .mapToLong(Long::longValue)
                .sum();
        // Logged seconds go out as milliseconds to match the counted time. Example: 5400 s logged
        // gives 5400000.
        return Response.ok(new TimeTrackingBean(timeTracking.getStartDate(), timeTracking.getElapsedTime(),
                loggedSeconds * MILLIS, logWork(testRun, loggedSeconds))).build();
    }

    private LogWorkBean logWork(TestRun testRun, long loggedSeconds) {
        Issue execution = executionOf(testRun);
        // Issue estimates are in seconds; an issue without one, or a run without an execution
        // issue, counts as 0.
        long remaining = execution == null ? 0 : Optional.ofNullable(execution.getEstimate()).orElse(0L);
        long estimated = execution == null ? 0 : Optional.ofNullable(execution.getOriginalEstimate()).orElse(0L);
        return new LogWorkBean(format(loggedSeconds), remaining, format(remaining), estimated);
    }

    private String format(long seconds) {
        return DateUtils.getDurationString(seconds, hoursPerDay(), daysPerWeek());
    }

    private int hoursPerDay() {
        // Without a configured value a day is 24 hours and a week 7 days, so "1d" reads as 86400
        // seconds.
        return Optional.ofNullable(timeTrackingConfiguration.getHoursPerDay()).map(BigDecimal::intValue).orElse(24);
    }

    private int daysPerWeek() {
        return Optional.ofNullable(timeTrackingConfiguration.getDaysPerWeek()).map(BigDecimal::intValue).orElse(7);
    }

    private Optional<Long> parseMillis(String time) {
        String text = StringUtils.trimToEmpty(time);
        // Plain digits are milliseconds, and signs and decimals are not digits. Anything else is a
        // duration in seconds: "1h 30m" gives 5400 s, so 5400000 ms.
        if (StringUtils.isNumeric(text)) {
            return Optional.of(Long.parseLong(text));
        }
        return parseSeconds(text).map(seconds -> seconds * MILLIS);
    }

    private Optional<Long> parseSeconds(String duration) {
        try {
            return Optional.of(DateUtils.getDuration(duration, hoursPerDay(), daysPerWeek()));
        } catch (InvalidDurationException | NumberFormatException e) {
            return Optional.empty();
        }
    }

    private TestRun findRun(Integer testRunId) {
        return testRunId == null ? null : testRunRepository.findById(testRunId);
    }

    private Issue executionOf(TestRun testRun) {
        return testRun.getTestExecIssue() == null ? null : issueManager.getIssueObject(testRun.getTestExecIssue());
    }

    private static Response notFound(Integer testRunId) {
        return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, "Test run not found: " + testRunId);
    }
}
