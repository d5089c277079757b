package com.soldara.raven.requirement;

import com.atlassian.jira.project.version.VersionManager;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.requirement.cache.IssueObjCache;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.storage.ScopeFactory;
import com.soldara.raven.requirement.storage.ScopedRequirementStatus;

/**
 * Makes the status of a requirement's test in a scope, with the scope in its stored form
 */
public final class ScopedRequirementStatusFactory {

  /**
   * Must stay equal to ScopesServiceImpl's "-1", so that stored scopes read back as any
   * environment.
   */
  private static final String ANY_ENVIRONMENT = "-1";

  private ScopedRequirementStatusFactory() {
  }

  public static ScopedRequirementStatus create(VersionManager versionManager, IssueObjCache issueObjCache, long projectId,
                                               Long reqIssueId, Long testIssueId, RequirementScope<?> scope,
                                               StatusResultBundle statusResultBundle) {
    // The scope's environment must not be null here. "Any environment" is stored as "-1", and any
    // other environment by its name.
    final String environment = scope.getEnvironment().isAny() ? ANY_ENVIRONMENT : scope.getEnvironment().getName();
    return new ScopedRequirementStatus(reqIssueId, testIssueId,
        ScopeFactory.create(versionManager, issueObjCache, projectId, scope.getGroupName(), environment),
        statusResultBundle);
  }
}
