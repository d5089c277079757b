package com.soldara.raven.reports.test.beans;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

import org.joda.time.DateTime;

/**
 * Which test run activities of a test to read: those in the given test executions, from a start
 * date up to an end date (or on a single day)
 */
public class TestTestRunActivityContextBean {

  private final Long testId;
  private final Set<Long> testExecutionIds;
  private final DateTime startDate;
  /**
   * The single-day constructor sets this to the start of the following day.
   */
  private final DateTime endDate;
  private final boolean activeOnly;
  private final ApplicationUser user;

  public TestTestRunActivityContextBean(Long testId, Set<Long> testExecutionIds, DateTime startDate, DateTime endDate,
                                        boolean activeOnly, ApplicationUser user) {
    this.testId = testId;
    this.testExecutionIds = testExecutionIds;
    this.startDate = startDate;
    this.endDate = endDate;
    this.activeOnly = activeOnly;
    this.user = user;
  }

  /**
   * The activities of a single day
   */
  public TestTestRunActivityContextBean(Long testId, Set<Long> testExecutionIds, DateTime day, boolean activeOnly,
                                        ApplicationUser user) {
    // The end is the same instant one calendar day later. For example, 5 March 00:00 gives 6 March
    // 00:00, which is 23 or 25 hours across a daylight-saving change. A null day gives a null
    // start and a null end.
    this(testId, testExecutionIds, day, day != null ? day.plusDays(1) : null, activeOnly, user);
  }

  public Long getTestId() {
    return testId;
  }

  public Set<Long> getTestExecutionIds() {
    return testExecutionIds;
  }

  public DateTime getStartDate() {
    return startDate;
  }

  public DateTime getEndDate() {
    return endDate;
  }

  public boolean isActiveOnly() {
    return activeOnly;
  }

  public ApplicationUser getUser() {
    return user;
  }
}
