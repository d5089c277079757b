package com.soldara.raven.requirement.storage;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.VersionManager;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.cache.IssueObjCache;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes the stored scopes of requirement statuses
 */
public final class ScopeFactory {

  /**
   * Callers pass "-1" for any environment; it is stored as a null environment.
   */
  private static final String ANY_ENVIRONMENT = "-1";

  private ScopeFactory() {
  }

  /**
   * The stored scope of a status group: a version of the project when one has that name, otherwise
   * a test plan when the group is the key of an issue, otherwise a version scope of that name. The
   * environment "-1" stands for any environment.
   */
  public static Scope create(VersionManager versionManager, IssueObjCache issueObjCache, long projectId,
                             String group, String environment) {
    final String environmentName = ANY_ENVIRONMENT.equals(environment) ? null : environment;
    // A version name wins over an issue key: the issue lookup runs only when the project has no
    // version of that name.
    if (StringUtils.isNotEmpty(group) && versionManager.getVersion(projectId, group) == null) {
      final Issue testPlan = issueObjCache.get(group);
      if (testPlan != null) {
        return ScopedStatusUpdater.builder()
            .testPlanKey(testPlan.getKey())
            .testPlanId(testPlan.getId())
            .environment(environmentName)
            .build();
      }
    }
    // An empty group, or a name that is neither a version nor an issue, becomes a version scope;
    // an empty group means all versions.
    return StoredVersionScope.builder()
        .group(group)
        .environment(TestEnvironment.of(environmentName))
        .build();
  }

  /**
   * The stored scope of a requirement scope
   */
  public static Scope fromRequirementScope(RequirementScope<?> scope) {
    if (scope instanceof TestPlanScope) {
      final Issue testPlan = ((TestPlanScope) scope).getTestPlan();
      // The test plan id is null when the scope has no test plan issue; the environment is kept by
      // name.
      return ScopedStatusUpdater.builder()
          .testPlanKey(scope.getGroupName())
          .testPlanId(testPlan != null ? testPlan.getId() : null)
          .environment(scope.getEnvironment().getName())
          .build();
    }
    return StoredVersionScope.builder()
        .group(scope.getGroupName())
        .environment(scope.getEnvironment())
        .build();
  }
}
