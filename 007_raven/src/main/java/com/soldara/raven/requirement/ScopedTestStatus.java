package com.soldara.raven.requirement;

import com.soldara.raven.requirement.storage.Scope;

import java.util.Objects;

/**
 * The four status interpretations of one test of a requirement in a stored scope
 */
public final class ScopedTestStatus {

  private final long reqIssueId;
  private final long testIssueId;
  private final Scope scope;
  private final RequirementStatus latest;
  private final RequirementStatus latestFinal;
  private final RequirementStatus explicit;
  private final RequirementStatus explicitFinal;

  /**
   * Builder values that were never set stay 0 or null; nothing is checked here.
   */
  private ScopedTestStatus(Builder builder) {
    this.reqIssueId = builder.reqIssueId;
    this.testIssueId = builder.testIssueId;
    this.scope = builder.scope;
    this.latest = builder.latest;
    this.latestFinal = builder.latestFinal;
    this.explicit = builder.explicit;
    this.explicitFinal = builder.explicitFinal;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * There is no getter for reqIssueId, yet equals and hashCode still include it.
   */
  public long getTestIssueId() {
    return testIssueId;
  }

  public Scope getScope() {
    return scope;
  }

  public RequirementStatus getLatest() {
    return latest;
  }

  public RequirementStatus getLatestFinal() {
    return latestFinal;
  }

  public RequirementStatus getExplicit() {
    return explicit;
  }

  public RequirementStatus getExplicitFinal() {
    return explicitFinal;
  }

  /**
   * Two statuses are equal only when both ids, the scope and all four interpretations match. Enum
   * fields are compared by identity.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ScopedTestStatus)) {
      return false;
    }
    ScopedTestStatus other = (ScopedTestStatus) o;
    return reqIssueId == other.reqIssueId && testIssueId == other.testIssueId && Objects.equals(scope, other.scope)
        && latest == other.latest && latestFinal == other.latestFinal
        && explicit == other.explicit && explicitFinal == other.explicitFinal;
  }

  @Override
  public int hashCode() {
    // This uses the same fields as equals, so instances can serve as set members or map keys.
    return Objects.hash(reqIssueId, testIssueId, scope, latest, latestFinal, explicit, explicitFinal);
  }

  /**
   * Not thread safe. A builder can be reused, and each build takes its current values.
   */
  public static final class Builder {
    private long reqIssueId;
    private long testIssueId;
    private Scope scope;
    private RequirementStatus latest;
    private RequirementStatus latestFinal;
    private RequirementStatus explicit;
    private RequirementStatus explicitFinal;

    private Builder() {
    }

    public Builder reqIssueId(long reqIssueId) {
      this.reqIssueId = reqIssueId;
      return this;
    }

    public Builder testIssueId(long testIssueId) {
      this.testIssueId = testIssueId;
      return this;
    }

    public Builder scope(Scope scope) {
      this.scope = scope;
      return this;
    }

    public Builder latest(RequirementStatus latest) {
      this.latest = latest;
      return this;
    }

    public Builder latestFinal(RequirementStatus latestFinal) {
      this.latestFinal = latestFinal;
      return this;
    }

    public Builder explicit(RequirementStatus explicit) {
      this.explicit = explicit;
      return this;
    }

    public Builder explicitFinal(RequirementStatus explicitFinal) {
      this.explicitFinal = explicitFinal;
      return this;
    }

    /**
     * Each call makes a new instance, so later builder changes do not affect instances already
     * built.
     */
    public ScopedTestStatus build() {
      return new ScopedTestStatus(this);
    }
  }
}
