package com.soldara.raven.reports.test.beans;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the tests evolution chart gathers while it walks the test run activities of each test: the
 * daily counts per status and the tests that reached the selected status
 */
public class TestRunActivityState {

  private final Set<Long> testExecutionIds;
  private final boolean activeOnly;
  private final ApplicationUser user;
  private final TestRunStatus testRunStatus;
  /**
   * One list of day counts per status name. putStatusCounts replaces a status's whole list rather
   * than merging into it.
   */
  private final Map<String, List<Integer>> statusCounts = new HashMap<>();
  /**
   * A set, so a test that reaches the status through several runs is listed only once.
   */
  private final Set<Long> matchingTestIds = new HashSet<>();
  /**
   * Starts false and changes only through setError. Setting it does not clear the counts or tests
   * already collected.
   */
  private boolean error;

  public TestRunActivityState(Set<Long> testExecutionIds, boolean activeOnly, ApplicationUser user,
                              TestRunStatus testRunStatus) {
    this.testExecutionIds = testExecutionIds;
    this.activeOnly = activeOnly;
    this.user = user;
    this.testRunStatus = testRunStatus;
  }

  public Set<Long> getTestExecutionIds() {
    return testExecutionIds;
  }

  public boolean isActiveOnly() {
    return activeOnly;
  }

  public ApplicationUser getUser() {
    return user;
  }

  /**
   * The selected status, or null for all statuses
   */
  public TestRunStatus getTestRunStatus() {
    return testRunStatus;
  }

  /**
   * The count per day of each status, by status name
   */
  public Map<String, List<Integer>> getStatusCounts() {
    // The live map, not a copy, so callers that change it change this state.
    return statusCounts;
  }

  public void putStatusCounts(String status, List<Integer> counts) {
    statusCounts.put(status, counts);
  }

  public Set<Long> getMatchingTestIds() {
    return matchingTestIds;
  }

  public void addMatchingTestId(Long testId) {
    matchingTestIds.add(testId);
  }

  public boolean hasError() {
    return error;
  }

  public void setError(boolean error) {
    this.error = error;
  }
}
