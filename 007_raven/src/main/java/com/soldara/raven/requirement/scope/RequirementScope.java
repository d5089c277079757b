package com.soldara.raven.requirement.scope;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.service.TestRunManager;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The part of the test executions a requirement's coverage is calculated on: those of a version, of a
 * test plan, or all of them, in one test environment (or any).
 *
 * @param <T> the object that defines the scope (a version, an issue)
 */
public abstract class RequirementScope<T> {

  private final T scopeObject;

  private final TestEnvironment environment;

  protected RequirementScope(T scopeObject, TestEnvironment environment) {
    this.scopeObject = scopeObject;
    // A null environment becomes the any environment, so environment is never null. toString,
    // equals and hashCode rely on this.
    this.environment = environment != null ? environment : TestEnvironment.any();
  }

  /**
   * The test runs of the given issues (tests), in any scope
   */
  public static List<TestRunAdapter> collectTestRuns(List<Issue> issues, ArchiveFilterMode archiveFilterMode) {
    // The test run manager is fetched on every call.
    return ComponentAccessor.getComponent(TestRunManager.class).getTestRunAdaptersForIssues(issues, archiveFilterMode);
  }

  protected T getScopeObject() {
    return scopeObject;
  }

  /**
   * The name of the scope, which is also the group of the status bundles calculated for it
   */
  public abstract String getName();

  /**
   * The scope kind, e.g. "version" or "testplan"
   */
  public abstract String getType();

  /**
   * The value that identifies the scope within its kind (a version id, a test plan key), or null
   */
  public abstract String getValue();

  /**
   * Keeps the given test executions that belong to this scope
   */
  public abstract Collection<Issue> filterTestExecutions(Collection<Issue> testExecutions);

  /**
   * getGroup and getGroupName both give the name; status bundles are grouped by it.
   */
  public String getGroup() {
    return getName();
  }

  public String getGroupName() {
    return getName();
  }

  public String getTypeName() {
    return getType();
  }

  /**
   * getEnvironment, getTestEnvironment and getContext all return the same environment.
   */
  public TestEnvironment getEnvironment() {
    return environment;
  }

  public TestEnvironment getTestEnvironment() {
    return environment;
  }

  public TestEnvironment getContext() {
    return environment;
  }

  /**
   * The version (or sprint) name that status keys of this scope carry, or null when unscoped
   */
  public String getSprintOrVersion() {
    // Only version scopes give a name here.
    return null;
  }

  /**
   * Keeps the ids of the given issues whose test runs belong to this scope; a scope that does not
   * restrict by issue keeps them all
   */
  public Collection<Long> filter(Collection<Long> issueIds) {
    // Hands back the given collection itself, not a copy.
    return issueIds;
  }

  public boolean isTestPlan() {
    return false;
  }

  public boolean isTestPlanScope() {
    return isTestPlan();
  }

  public boolean isVersion() {
    return false;
  }

  public boolean isIssueScope() {
    return false;
  }

  /**
   * Whether the scope object may be filtered out (archived), which only a test plan can
   */
  public boolean isFiltered() {
    return false;
  }

  /**
   * Drops null entries before the predicate runs, so predicates may assume a non-null issue.
   * testExecutions itself must not be null. The result is a new list.
   */
  protected static Collection<Issue> keep(Collection<Issue> testExecutions, Predicate<Issue> predicate) {
    return testExecutions.stream().filter(Objects::nonNull).filter(predicate).collect(Collectors.toList());
  }

  /**
   * Equality uses class, type, name and environment, not the value. Two version scopes whose
   * versions share a name are therefore equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RequirementScope<?> other = (RequirementScope<?>) o;
    return Objects.equals(getType(), other.getType())
        && Objects.equals(getName(), other.getName())
        && Objects.equals(environment, other.environment);
  }

  @Override
  public int hashCode() {
    // Uses the same members as equals, so the two stay consistent.
    return Objects.hash(getType(), getName(), environment);
  }

  @Override
  public String toString() {
    // For example "version:1.0", or "version:1.0@" plus the environment name when the environment
    // is not any.
    return getType() + ":" + getName() + (environment.isAny() ? "" : "@" + environment.getName());
  }
}
