package com.soldara.raven.requirement.storage;

/**
 * A stored test plan scope: the test plan key and id, and the environment
 */
public class ScopedStatusUpdater extends StoredScope {

  /**
   * The key is the group name, so equality with other scopes goes by key and environment, never by
   * id.
   */
  private final String testPlanKey;
  private final Long testPlanId;
  private final String environment;

  private ScopedStatusUpdater(String testPlanKey, Long testPlanId, String environment) {
    this.testPlanKey = testPlanKey;
    this.testPlanId = testPlanId;
    this.environment = environment;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Long getTestPlanId() {
    return testPlanId;
  }

  @Override
  public String getGroupName() {
    return testPlanKey;
  }

  @Override
  public String getEnvironment() {
    // Kept as given; null stands for any environment.
    return environment;
  }

  @Override
  public boolean isTestPlan() {
    return true;
  }

  @Override
  public boolean isVersion() {
    return false;
  }

  public static final class Builder {
    private String testPlanKey;
    private Long testPlanId;
    private String environment;

    private Builder() {
    }

    public Builder testPlanKey(String testPlanKey) {
      this.testPlanKey = testPlanKey;
      return this;
    }

    public Builder testPlanId(Long testPlanId) {
      this.testPlanId = testPlanId;
      return this;
    }

    public Builder environment(String environment) {
      this.environment = environment;
      return this;
    }

    /**
     * No field is required; unset ones stay null.
     */
    public ScopedStatusUpdater build() {
      return new ScopedStatusUpdater(testPlanKey, testPlanId, environment);
    }
  }
}
