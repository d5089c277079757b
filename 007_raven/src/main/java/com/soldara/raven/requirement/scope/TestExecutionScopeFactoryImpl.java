package com.soldara.raven.requirement.scope;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Creates version, test plan and issue scopes
 */
public class TestExecutionScopeFactoryImpl implements TestExecutionScopeFactory {

  /**
   * Request values for the environment. The none value maps to an environment named by the empty
   * string, which is not the any environment.
   */
  private static final String ANY_ENVIRONMENT = "-1";
  private static final String NO_ENVIRONMENT = "__NULL__";

  private final IssueManager issueManager;
  private final VersionManager versionManager;
  private final RavenIssueTypeService issueTypeService;

  public TestExecutionScopeFactoryImpl(IssueManager issueManager, VersionManager versionManager,
                                       RavenIssueTypeService issueTypeService) {
    this.issueManager = issueManager;
    this.versionManager = versionManager;
    this.issueTypeService = issueTypeService;
  }

  @Override
  public VersionScope createGlobalScope() {
    return new VersionScope(null, TestEnvironment.any());
  }

  @Override
  public VersionScope createScope(@Nullable Version version) {
    return new VersionScope(version, TestEnvironment.any());
  }

  @Override
  public VersionScope createScope(@Nullable Version version, TestEnvironment environment) {
    return new VersionScope(version, environment);
  }

  @Override
  public VersionScope createVersionScope(@Nullable Version version) {
    return createScope(version);
  }

  @Override
  public VersionScope createVersionScope(@Nullable Version version, TestEnvironment environment) {
    return createScope(version, environment);
  }

  @Override
  public Collection<RequirementScope> createScopes(Collection<Version> versions, boolean withAllVersionsScope) {
    final List<RequirementScope> scopes = new ArrayList<>();
    for (Version version : versions) {
      // Null versions are skipped rather than turned into the all-versions scope.
      if (version != null) {
        scopes.add(createScope(version));
      }
    }
    // The all-versions scope is appended last, after the per-version scopes.
    if (withAllVersionsScope) {
      scopes.add(createGlobalScope());
    }
    return scopes;
  }

  @Override
  public TestPlanScope createScope(Issue testPlan) {
    return TestPlanScope.fromTestPlan(testPlan);
  }

  @Override
  public TestPlanScope createScope(Issue testPlan, TestEnvironment environment) {
    return new TestPlanScope(testPlan, environment);
  }

  @Override
  public TestPlanScope create(Issue testPlan, TestEnvironment environment) {
    return createScope(testPlan, environment);
  }

  @Override
  public TestPlanScope createTestPlanScope(Issue testPlan, TestEnvironment environment) {
    return createScope(testPlan, environment);
  }

  @Nullable
  @Override
  public TestPlanScope createTestPlanKeyScope(String testPlanKey, TestEnvironment environment) {
    // The key may also be a numeric issue id; see findIssue.
    final Issue testPlan = findIssue(testPlanKey);
    return testPlan != null ? createScope(testPlan, environment) : null;
  }

  @Override
  public RequirementScope<?> createIssueScope(Issue issue, TestEnvironment environment) {
    // Test plans get their own test executions. Any other issue gets an issue scope that keeps
    // them all.
    if (issueTypeService.isTestPlan(issue)) {
      return createScope(issue, environment);
    }
    return new IssueRequirementScope(issue, environment);
  }

  @Nullable
  @Override
  public RequirementScope<?> createScopeForValue(@Nullable String value, TestEnvironment environment) {
    // Blank means the scope of all versions, but in the given environment.
    if (StringUtils.isBlank(value)) {
      return createScope((Version) null, environment);
    }
    // An all-digit value is only ever treated as a version id. With no such version the result is
    // null, and no test plan lookup is tried. A digit string beyond the long range makes
    // Long.valueOf throw NumberFormatException.
    if (NumberUtils.isDigits(value.trim())) {
      final Version version = versionManager.getVersion(Long.valueOf(value.trim()));
      return version != null ? createScope(version, environment) : null;
    }
    // Any other value is an issue key. It must be a test plan, otherwise the result is null.
    final Issue testPlan = issueManager.getIssueObject(value.trim());
    return testPlan != null && issueTypeService.isTestPlan(testPlan) ? createScope(testPlan, environment) : null;
  }

  @Nullable
  @Override
  public RequirementScope createScope(@Nullable String version, @Nullable String testPlan, Issue requirement,
                                      @Nullable String environment) {
    // The environment is parsed before anything else, even when the result turns out null.
    final TestEnvironment testEnvironment = parseEnvironment(environment);

    // A given test plan takes precedence, and the version value is then ignored.
    if (StringUtils.isNotBlank(testPlan)) {
      final Issue testPlanIssue = findIssue(testPlan);
      return testPlanIssue != null ? createScope(testPlanIssue, testEnvironment) : null;
    }
    if (StringUtils.isBlank(version)) {
      return null;
    }

    // Analysis group names are tried before ids and names, so a version named like a group is
    // reached as the group. A null resolved version gives the all-versions scope.
    final AnalysisGroup analysisGroup = AnalysisGroup.valueByNameOf(version.trim());
    if (analysisGroup != null) {
      return createScope(analysisGroup.resolveVersion(requirement), testEnvironment);
    }

    // Digits are a version id in any project. Other text is a version name in the requirement's
    // project.
    final Version versionObject = NumberUtils.isDigits(version.trim())
        ? versionManager.getVersion(Long.valueOf(version.trim()))
        : versionManager.getVersion(requirement.getProjectId(), version.trim());
    return versionObject != null ? createScope(versionObject, testEnvironment) : null;
  }

  private TestEnvironment parseEnvironment(@Nullable String environment) {
    // "-1" and blank both mean any environment; the comparison is made on the trimmed value.
    if (StringUtils.isBlank(environment) || ANY_ENVIRONMENT.equals(environment.trim())) {
      return TestEnvironment.any();
    }
    if (NO_ENVIRONMENT.equals(environment.trim())) {
      return TestEnvironment.of("");
    }
    return TestEnvironment.of(environment);
  }

  @Nullable
  private Issue findIssue(String keyOrId) {
    // A blank value gives null. Digits are an issue id, and anything else is an issue key.
    if (StringUtils.isBlank(keyOrId)) {
      return null;
    }
    final String value = keyOrId.trim();
    return NumberUtils.isDigits(value) ? issueManager.getIssueObject(Long.valueOf(value)) : issueManager.getIssueObject(value);
  }
}
