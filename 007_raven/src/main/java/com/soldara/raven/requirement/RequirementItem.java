package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import org.joda.time.DateTime;

/**
 * A test run as requirement coverage sees it: the run, its test execution and its status
 */
public final class RequirementItem {

  private final TestRun testRun;
  private final Issue testExecution;
  private final TestRunStatus status;

  /**
   * The status is looked up once, here. A later change to the run's status is not seen by this
   * item.
   */
  private RequirementItem(TestRunAdapter adapter, TestStatusManager statusManager) {
    this.testRun = adapter.getTestRun();
    this.testExecution = adapter.getTestExecIssue();
    this.status = statusManager.getTestRunStatus(testRun.getStatus());
  }

  /**
   * All the other factory methods delegate here, so they behave the same.
   */
  public static RequirementItem of(TestRunAdapter adapter, TestStatusManager statusManager) {
    return new RequirementItem(adapter, statusManager);
  }

  public static RequirementItem create(TestRunAdapter adapter, TestStatusManager statusManager) {
    return of(adapter, statusManager);
  }

  public static RequirementItem fromTestRun(TestRunAdapter adapter, TestStatusManager statusManager) {
    return of(adapter, statusManager);
  }

  public static RequirementItem fromTestRunAdapter(TestRunAdapter adapter, TestStatusManager statusManager) {
    return of(adapter, statusManager);
  }

  public int getID() {
    return testRun.getID();
  }

  public TestRun getTestRun() {
    return testRun;
  }

  public Issue getTestExecution() {
    return testExecution;
  }

  public TestRunStatus getStatus() {
    return status;
  }

  /**
   * When the run was last executed (its finish date), or null when it was not
   */
  public DateTime getExecutionDate() {
    // A new DateTime is made on every call. A run with no finish date gives null rather than
    // throwing.
    return testRun.getFinishDate() != null ? new DateTime(testRun.getFinishDate()) : null;
  }

  public DateTime getCreationDate() {
    // Same rule as the execution date: no created date gives null.
    return testRun.getCreatedDate() != null ? new DateTime(testRun.getCreatedDate()) : null;
  }
}
