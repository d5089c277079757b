package com.soldara.raven.requirement.scope;

import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a requirement selection is filtered by: the scope, the requirement projects and whether the
 * projects only narrow the scope filter
 */
public final class ScopeFilterBuilder {

  /**
   * Null when the builder never set a scope.
   */
  private final RequirementScope<?> scope;
  private final List<Project> projects;
  private final boolean scopeFilteringMode;

  private ScopeFilterBuilder(Builder builder) {
    this.scope = builder.scope;
    // The copy keeps later changes to the caller's list out, and the unmodifiable wrapper keeps
    // callers of getProjects from changing it.
    this.projects = Collections.unmodifiableList(new ArrayList<>(builder.projects));
    this.scopeFilteringMode = builder.scopeFilteringMode;
  }

  public static Builder builder() {
    return new Builder();
  }

  public RequirementScope<?> getScope() {
    return scope;
  }

  public List<Project> getProjects() {
    return projects;
  }

  public boolean isScopeFilteringMode() {
    return scopeFilteringMode;
  }

  public static final class Builder {
    private RequirementScope<?> scope;
    /**
     * Defaults to empty, and null is turned into empty below, so projects is never null.
     */
    private List<Project> projects = Collections.emptyList();
    private boolean scopeFilteringMode;

    private Builder() {
    }

    public Builder scope(RequirementScope<?> scope) {
      this.scope = scope;
      return this;
    }

    public Builder projects(List<Project> projects) {
      this.projects = projects != null ? projects : Collections.emptyList();
      return this;
    }

    public Builder scopeFilteringMode(boolean scopeFilteringMode) {
      this.scopeFilteringMode = scopeFilteringMode;
      return this;
    }

    /**
     * Each build copies the project list, so one builder can build several independent instances.
     */
    public ScopeFilterBuilder build() {
      return new ScopeFilterBuilder(this);
    }
  }
}
