package com.soldara.raven.requirement.storage;

import com.soldara.raven.model.TestEnvironment;

import org.apache.commons.lang3.StringUtils;

/**
 * A stored version scope: the version name (empty for all versions) and the environment
 */
public class StoredVersionScope extends StoredScope {

  private final String group;
  private final String environment;

  private StoredVersionScope(String group, String environment) {
    // A null group becomes empty, which stands for all versions, so null and empty groups compare
    // equal.
    this.group = StringUtils.defaultString(group);
    this.environment = environment;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public String getGroupName() {
    return group;
  }

  @Override
  public String getEnvironment() {
    return environment;
  }

  @Override
  public boolean isTestPlan() {
    return false;
  }

  @Override
  public boolean isVersion() {
    return true;
  }

  public static final class Builder {
    private String group;
    /**
     * Defaults to any environment, so a builder given no environment stores the name of
     * TestEnvironment.any().
     */
    private TestEnvironment environment = TestEnvironment.any();

    private Builder() {
    }

    public Builder group(String group) {
      this.group = group;
      return this;
    }

    public Builder environment(TestEnvironment environment) {
      // Null is taken as any environment too.
      this.environment = environment != null ? environment : TestEnvironment.any();
      return this;
    }

    public StoredVersionScope build() {
      // Only the environment's name is kept.
      return new StoredVersionScope(group, environment.getName());
    }
  }
}
