package com.soldara.raven.requirement.storage;

import com.soldara.raven.customfield.bean.StatusResultBundle;

import java.util.Objects;

/**
 * The status results of one test of a requirement in one stored scope
 */
public class ScopedRequirementStatus {

  private final long reqIssueId;
  private final long testIssueId;
  private final Scope scope;
  private final StatusResultBundle status;

  public ScopedRequirementStatus(long reqIssueId, long testIssueId, Scope scope, StatusResultBundle status) {
    this.reqIssueId = reqIssueId;
    this.testIssueId = testIssueId;
    this.scope = scope;
    this.status = status;
  }

  public long getReqIssueId() {
    return reqIssueId;
  }

  public long getTestIssueId() {
    return testIssueId;
  }

  public Scope getScope() {
    return scope;
  }

  public StatusResultBundle getStatus() {
    return status;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ScopedRequirementStatus)) {
      return false;
    }
    ScopedRequirementStatus other = (ScopedRequirementStatus) o;
    // Two results are equal only when their status bundles are equal too.
    return reqIssueId == other.reqIssueId && testIssueId == other.testIssueId
        && Objects.equals(scope, other.scope) && Objects.equals(status, other.status);
  }

  @Override
  public int hashCode() {
    // status is left out of the hash but not out of equals; equal objects still hash alike, and
    // results that differ only by status share a bucket.
    return Objects.hash(reqIssueId, testIssueId, scope);
  }
}
