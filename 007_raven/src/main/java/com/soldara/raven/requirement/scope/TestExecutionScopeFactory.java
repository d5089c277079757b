package com.soldara.raven.requirement.scope;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestEnvironment;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Creates the scopes that requirement coverage and test statuses are calculated on
 */
@RavenComponent
public interface TestExecutionScopeFactory {

  /**
   * The scope of all test executions, in any environment
   */
  VersionScope createGlobalScope();

  /**
   * The scope of a version (all test executions for a null version), in any environment
   */
  VersionScope createScope(@Nullable Version version);

  /**
   * The scope of a version (all test executions for a null version) in the given environment.
   */
  VersionScope createScope(@Nullable Version version, TestEnvironment environment);

  /**
   * Same as createScope(Version).
   */
  VersionScope createVersionScope(@Nullable Version version);

  /**
   * Same as createScope(Version, TestEnvironment).
   */
  VersionScope createVersionScope(@Nullable Version version, TestEnvironment environment);

  /**
   * One scope per version, in any environment, plus the scope of all versions when asked
   */
  Collection<RequirementScope> createScopes(Collection<Version> versions, boolean withAllVersionsScope);

  /**
   * The scope of a test plan, in any environment
   */
  TestPlanScope createScope(Issue testPlan);

  /**
   * The scope of a test plan in the given environment.
   */
  TestPlanScope createScope(Issue testPlan, TestEnvironment environment);

  /**
   * Same as createScope(Issue, TestEnvironment).
   */
  TestPlanScope create(Issue testPlan, TestEnvironment environment);

  /**
   * Same as createScope(Issue, TestEnvironment).
   */
  TestPlanScope createTestPlanScope(Issue testPlan, TestEnvironment environment);

  /**
   * The scope of the test plan with the given key, or null when there is no such issue
   */
  @Nullable
  TestPlanScope createTestPlanKeyScope(String testPlanKey, TestEnvironment environment);

  /**
   * The scope of an issue: its test executions when it is a test plan, otherwise all of them
   */
  RequirementScope<?> createIssueScope(Issue issue, TestEnvironment environment);

  /**
   * The scope named by a stored value: a version id, or a test plan key; all versions when blank.
   * Null when no such version or test plan exists.
   */
  @Nullable
  RequirementScope<?> createScopeForValue(@Nullable String value, TestEnvironment environment);

  /**
   * The scope named by request values: a test plan (key or id) when given, otherwise a version (id,
   * name or analysis group resolved against the requirement). The environment is a name, "-1" or
   * blank for any, "__NULL__" for none. Null when the test plan or version is not found, or neither
   * is given.
   */
  @Nullable
  RequirementScope createScope(@Nullable String version, @Nullable String testPlan, Issue requirement,
                               @Nullable String environment);
}
