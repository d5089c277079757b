package com.soldara.raven.requirement;

/**
 * The status one test gives to a requirement
 */
public class RequirementStatusEntry {

  private final Long testIssueId;
  private final RequirementStatus status;

  /**
   * Either value may be null; statusOf skips entries whose status is null.
   */
  public RequirementStatusEntry(Long testIssueId, RequirementStatus status) {
    this.testIssueId = testIssueId;
    this.status = status;
  }

  public Long getTestIssueId() {
    return testIssueId;
  }

  public RequirementStatus getStatus() {
    return status;
  }
}
