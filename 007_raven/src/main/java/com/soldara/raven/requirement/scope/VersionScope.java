package com.soldara.raven.requirement.scope;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.model.TestEnvironment;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The test executions whose fix versions hold a version; with no version, all test executions
 */
public class VersionScope extends RequirementScope<Version> {

  public static final String TYPE = "version";

  public VersionScope(@Nullable Version version, TestEnvironment environment) {
    super(version, environment);
  }

  @Nullable
  public Version getVersion() {
    return getScopeObject();
  }

  /**
   * The version name; empty for the scope without version, which covers all versions
   */
  @Override
  public String getName() {
    // The empty name also marks the all-versions scope in equals and toString.
    return getVersion() != null ? getVersion().getName() : "";
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public String getValue() {
    // Null both without a version and for a version with no id.
    return getVersion() != null && getVersion().getId() != null ? getVersion().getId().toString() : null;
  }

  @Override
  public String getSprintOrVersion() {
    return getVersion() != null ? getVersion().getName() : null;
  }

  @Override
  public boolean isVersion() {
    return true;
  }

  @Override
  public Collection<Issue> filterTestExecutions(Collection<Issue> testExecutions) {
    final Version version = getVersion();
    // With no version every non-null execution is kept. Otherwise an execution needs a fix version
    // with the same id. Matching is by id, not by Version equality, and null fix versions never
    // match.
    return keep(testExecutions, execution -> {
      final Collection<Version> fixVersions = execution.getFixVersions();
      return version == null || fixVersions != null && fixVersions.stream().anyMatch(v -> Objects.equals(v.getId(), version.getId()));
    });
  }
}
