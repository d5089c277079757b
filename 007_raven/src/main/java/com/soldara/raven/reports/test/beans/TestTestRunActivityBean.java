package com.soldara.raven.reports.test.beans;

import java.util.Date;

/**
 * A status change of a test run of a test, as the tests evolution chart reads it
 */
public class TestTestRunActivityBean {

  /**
   * Several instances can share one run id, because each stands for one status change, not one
   * run.
   */
  private final Long testRunId;
  private final String status;
  private final Date activityEntryCreatedDate;
  /**
   * The run's own creation date, set apart from the change date, so the two can differ.
   */
  private final Date testRunCreatedDate;

  public TestTestRunActivityBean(Long testRunId, String status, Date activityEntryCreatedDate, Date testRunCreatedDate) {
    this.testRunId = testRunId;
    this.status = status;
    this.activityEntryCreatedDate = activityEntryCreatedDate;
    this.testRunCreatedDate = testRunCreatedDate;
  }

  public Long getTestRunId() {
    return testRunId;
  }

  /**
   * The status name the run had after this change
   */
  public String getStatus() {
    return status;
  }

  /**
   * When the change was recorded, or null when the run has no activity yet
   */
  public Date getActivityEntryCreatedDate() {
    return activityEntryCreatedDate;
  }

  public Date getTestRunCreatedDate() {
    return testRunCreatedDate;
  }
}
