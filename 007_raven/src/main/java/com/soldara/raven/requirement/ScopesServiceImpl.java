package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the scopes that status bundles are grouped by. A group is a version name, a test plan key,
 * or empty for all versions; an environment is a name, or "-1" (or blank) for any environment.
 */
public class ScopesServiceImpl implements ScopesService {

  /**
   * Must stay equal to ScopedRequirementStatusFactory's stored "-1" for any environment.
   */
  private static final String ANY_ENVIRONMENT = "-1";

  private final TestExecutionScopeFactory scopeFactory;
  private final IssueManager issueManager;
  private final VersionManager versionManager;
  private final RavenIssueLinkManager issueLinkManager;
  private final RavenIssueTypeService issueTypeService;

  public ScopesServiceImpl(TestExecutionScopeFactory scopeFactory, IssueManager issueManager,
                           VersionManager versionManager, RavenIssueLinkManager issueLinkManager,
                           RavenIssueTypeService issueTypeService) {
    this.scopeFactory = scopeFactory;
    this.issueManager = issueManager;
    this.versionManager = versionManager;
    this.issueLinkManager = issueLinkManager;
    this.issueTypeService = issueTypeService;
  }

  /**
   * The groups a requirement's statuses are kept for: all versions ("") and its fix versions
   */
  @Override
  public Set<String> getScopeNames(Issue requirement) {
    final Set<String> names = new LinkedHashSet<>();
    // "" is added first, so the all-versions group is always present and comes first. Repeated
    // version names collapse.
    names.add("");
    if (requirement.getFixVersions() != null) {
      requirement.getFixVersions().stream().map(Version::getName).forEach(names::add);
    }
    return names;
  }

  @Override
  public Set<VersionScope> getScopesForVersions(String environment, Collection<Version> versions) {
    final TestEnvironment testEnvironment = toEnvironment(environment);
    // Null versions are skipped, and the LinkedHashSet keeps the versions' order.
    return versions.stream()
        .filter(Objects::nonNull)
        .map(version -> scopeFactory.createScope(version, testEnvironment))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * The scope of all versions in the given environment
   */
  @Override
  public VersionScope getScope(String environment) {
    // The cast selects the Version overload; a null version means all versions.
    return scopeFactory.createScope((Version) null, toEnvironment(environment));
  }

  @Override
  public Set<VersionScope> getScopes(Set<String> environments) {
    return environments.stream().map(this::getScope).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public TestPlanScope getScopeByKeys(String environment, String testPlanKey) {
    // Gives null when no issue has the key. Unlike findScope, the issue type is not checked here.
    final Issue testPlan = issueManager.getIssueObject(testPlanKey);
    return testPlan != null ? scopeFactory.createScope(testPlan, toEnvironment(environment)) : null;
  }

  /**
   * The scopes the given test runs fall in: all versions, the fix versions of their test executions
   * and the test plans of their test executions, each in the run's environments
   */
  @Override
  public Set<RequirementScope> getScopesForItems(Collection<TestRunAdapter> runs) {
    // A HashSet, so there is no order. The global scope is included even when there are no runs.
    final Set<RequirementScope> scopes = new HashSet<>();
    scopes.add(scopeFactory.createGlobalScope());
    for (TestRunAdapter run : runs) {
      final Issue testExecution = run.getTestExecution();
      // Runs without a test execution add no scopes.
      if (testExecution == null) {
        continue;
      }
      if (testExecution.getFixVersions() != null) {
        testExecution.getFixVersions().forEach(version -> scopes.add(scopeFactory.createScope(version)));
      }
      issueLinkManager.getOutwardIssueLinks(testExecution, RavenIssueLinkType.TESTEXECUTION_TESTPLAN)
          .forEach(testPlan -> scopes.add(scopeFactory.createScope(testPlan)));
    }
    return scopes;
  }

  /**
   * The scope of a status group in an environment: all versions for an empty group, the test plan
   * when the group is a test plan key, otherwise the version of that name
   */
  @Override
  public Optional<RequirementScope> findScope(@Nullable String group, @Nullable String environment) {
    final TestEnvironment testEnvironment = toEnvironment(environment);
    // This uses isEmpty, not isBlank, so a group made only of spaces goes on to the key and
    // version lookups.
    if (StringUtils.isEmpty(group)) {
      return Optional.of(scopeFactory.createScope((Version) null, testEnvironment));
    }
    // The issue key is looked up first, so a group that is both a test plan key and a version name
    // resolves to the test plan. An issue that is not a test plan falls through to the version
    // lookup.
    final Issue issue = issueManager.getIssueObject(group);
    if (issue != null && issueTypeService.isTestPlan(issue)) {
      return Optional.of(scopeFactory.createScope(issue, testEnvironment));
    }
    // The first version with that name is taken; the result is empty when there is none.
    return versionManager.getVersionsByName(group).stream()
        .findFirst()
        .map(version -> (RequirementScope) scopeFactory.createScope(version, testEnvironment));
  }

  private static TestEnvironment toEnvironment(@Nullable String environment) {
    // The trim applies only to the "-1" check; other environment names are passed on untrimmed.
    return StringUtils.isBlank(environment) || ANY_ENVIRONMENT.equals(environment.trim())
        ? TestEnvironment.any()
        : TestEnvironment.of(environment);
  }
}
